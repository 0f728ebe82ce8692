/*
 * Holds one problem object as read from the network, with its district and optional mahalla,
 * responsible parties, location, media, documents and an optional active task summary.
 */
package uz.viloyat.muammolar.inspector.network

/**
 * Omitted photos, documents or commentsCount default to empty lists or zero, while dates and
 * timestamps stay plain strings.
 */
data class ProblemObjectOut(
    val id: String,
    val objectType: String,
    val status: String,
    val riskScore: Int,
    val districtId: Int,
    val districtName: String,
    val mahallaId: Int?,
    val mahallaName: String?,
    val address: String,
    val cadastreNumber: String?,
    val responsibleOrg: String?,
    val responsiblePerson: String?,
    val startDate: String,
    val location: LatLng,
    val photos: List<String> = emptyList(),
    val dronePhoto: String?,
    val documents: List<DocumentItem> = emptyList(),
    val activeTask: ActiveTaskSummary?,
    val commentsCount: Int = 0,
    val createdAt: String,
    val updatedAt: String,
)
