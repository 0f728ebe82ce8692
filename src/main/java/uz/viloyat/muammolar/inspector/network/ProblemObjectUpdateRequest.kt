/*
 * Carries an edit to a problem object, mirroring the editable fields of the object itself.
 */
package uz.viloyat.muammolar.inspector.network

/**
 * Every field is nullable and defaults to null, so a request can set any subset, such as only
 * status with statusChangeReason.
 */
data class ProblemObjectUpdateRequest(
    val objectType: String? = null,
    val status: String? = null,
    val statusChangeReason: String? = null,
    val mahallaId: Int? = null,
    val address: String? = null,
    val cadastreNumber: String? = null,
    val responsibleOrg: String? = null,
    val responsiblePerson: String? = null,
    val startDate: String? = null,
    val location: LatLng? = null,
    val photos: List<String>? = null,
    val documents: List<DocumentItem>? = null,
)
