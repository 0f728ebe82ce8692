// Stand-in for the inspection API server (NOT the real server), used by the tests and the start
// script. This file holds its data shapes: what the store keeps and what goes over the wire (camelCase).
package stubs

/** Thrown by the store or the server; answered as {"detail": ...} with this HTTP status. */
class ApiError(val code: Int, val detail: String) : RuntimeException(detail)

// ---- Kept in the store (and read from seed.json) ----

data class LatLng(val lat: Double, val lng: Double)

data class DocumentItem(val name: String, val type: String, val url: String)

data class User(
    val id: Int, val username: String, val password: String, val fullName: String, val role: String,
    val districtId: Int?, val mahallaIds: List<Int> = emptyList(), val isActive: Boolean = true,
)

data class District(val id: Int, val name: String)

data class Mahalla(val id: Int, val name: String, val districtId: Int)

/** An object as stored; districtName, mahallaName, activeTask and commentsCount are derived on output. */
data class ObjectRecord(
    val id: String, val objectType: String, val status: String, val riskScore: Int,
    val districtId: Int, val mahallaId: Int?, val address: String,
    val cadastreNumber: String?, val responsibleOrg: String?, val responsiblePerson: String?,
    val startDate: String, val location: LatLng,
    val photos: List<String> = emptyList(), val dronePhoto: String? = null,
    val documents: List<DocumentItem> = emptyList(),
    val createdAt: String, val updatedAt: String,
    /** The reason sent with the last status change, if any (not part of the wire shape). */
    val statusChangeReason: String? = null,
)

/** A task as stored; the user names and isOverdue are derived on output. */
data class TaskRecord(
    val id: Int, val objectId: String, val assignedToUserId: Int, val assignedByUserId: Int,
    val deadline: String, val completionPercent: Int, val status: String,
)

/** Stored comment; also its wire shape (CommentOut). */
data class Comment(val id: Int, val objectId: String, val authorName: String, val text: String, val createdAt: String)

class Upload(val id: Int, val name: String, val contentType: String, val bytes: ByteArray)

data class LocationFix(val lat: Double, val lng: Double, val at: String)

data class Seed(
    val users: List<User>, val districts: List<District>, val mahallas: List<Mahalla>,
    val objects: List<ObjectRecord>, val tasks: List<TaskRecord>, val comments: List<Comment> = emptyList(),
)

// ---- Wire shapes ----

data class UserOut(
    val id: Int, val username: String, val fullName: String, val role: String,
    val districtId: Int?, val districtName: String?, val mahallaIds: List<Int>, val isActive: Boolean,
)

data class LoginResponse(val accessToken: String, val tokenType: String, val user: UserOut)

data class TaskOut(
    val id: Int, val objectId: String, val assignedToUserId: Int, val assignedToName: String,
    val assignedByUserId: Int, val assignedByName: String, val deadline: String,
    val completionPercent: Int, val status: String, val isOverdue: Boolean,
)

data class ActiveTaskSummary(
    val id: Int, val deadline: String, val completionPercent: Int, val status: String, val isOverdue: Boolean,
)

data class ObjectOut(
    val id: String, val objectType: String, val status: String, val riskScore: Int,
    val districtId: Int, val districtName: String, val mahallaId: Int?, val mahallaName: String?,
    val address: String, val cadastreNumber: String?, val responsibleOrg: String?, val responsiblePerson: String?,
    val startDate: String, val location: LatLng, val photos: List<String>, val dronePhoto: String?,
    val documents: List<DocumentItem>, val activeTask: ActiveTaskSummary?, val commentsCount: Int,
    val createdAt: String, val updatedAt: String,
)

data class ObjectCreateRequest(
    val objectType: String, val districtId: Int, val mahallaId: Int? = null, val address: String,
    val cadastreNumber: String? = null, val responsibleOrg: String? = null, val responsiblePerson: String? = null,
    val startDate: String, val location: LatLng, val photos: List<String> = emptyList(),
)

/** Every field optional: only the non-null ones are applied. */
data class ObjectUpdateRequest(
    val objectType: String? = null, val status: String? = null, val statusChangeReason: String? = null,
    val mahallaId: Int? = null, val address: String? = null, val cadastreNumber: String? = null,
    val responsibleOrg: String? = null, val responsiblePerson: String? = null, val startDate: String? = null,
    val location: LatLng? = null, val photos: List<String>? = null, val documents: List<DocumentItem>? = null,
)

data class TaskUpdateRequest(val completionPercent: Int? = null, val status: String? = null)

data class CommentCreateRequest(val text: String? = null)

data class UploadResult(val url: String, val name: String)
