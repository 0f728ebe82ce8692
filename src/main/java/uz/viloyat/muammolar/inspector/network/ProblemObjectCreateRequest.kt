/*
 * Carries the fields for a new problem object; mahallaId, cadastreNumber, responsibleOrg and
 * responsiblePerson may be null.
 */
package uz.viloyat.muammolar.inspector.network

data class ProblemObjectCreateRequest(
    val objectType: String,
    val districtId: Int,
    val mahallaId: Int?,
    val address: String,
    val cadastreNumber: String?,
    val responsibleOrg: String?,
    val responsiblePerson: String?,
    val startDate: String,
    val location: LatLng,
    val photos: List<String> = emptyList()
)
