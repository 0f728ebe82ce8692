// Stand-in for the inspection API server (NOT the real server), used by the tests and the start
// script. This file is its in-memory store: loaded from seed.json, every mutation under one lock.
// Tests may read the snapshot properties (objects, tasks, comments, uploads, locations).
package stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Base64

class StubStore(seed: Seed, private val today: () -> LocalDate = { LocalDate.now() }) {
    private val lock = Any()
    private inline fun <T> locked(block: () -> T): T = synchronized(lock, block)

    val users: List<User> = seed.users
    val districts: List<District> = seed.districts
    val mahallas: List<Mahalla> = seed.mahallas

    private val objectMap = LinkedHashMap(seed.objects.associateBy { it.id })
    private val taskMap = LinkedHashMap(seed.tasks.associateBy { it.id })
    private val commentMap = LinkedHashMap<String, MutableList<Comment>>()
    private val uploadList = ArrayList<Upload>()
    private val locationMap = LinkedHashMap<Int, MutableList<LocationFix>>()
    private val tokens = HashMap<String, Int>()
    private val random = SecureRandom()
    private var nextCommentId: Int

    init {
        seed.comments.forEach { commentMap.getOrPut(it.objectId) { ArrayList() }.add(it) }
        nextCommentId = (seed.comments.maxOfOrNull { it.id } ?: 0) + 1
    }

    // ---- Read-only snapshots for tests ----
    val objects: Map<String, ObjectRecord> get() = locked { LinkedHashMap(objectMap) }
    val tasks: Map<Int, TaskRecord> get() = locked { LinkedHashMap(taskMap) }
    val comments: Map<String, List<Comment>> get() = locked { commentMap.mapValues { it.value.toList() } }
    val uploads: List<Upload> get() = locked { uploadList.toList() }
    /** Reported locations by user id, oldest first. */
    val locations: Map<Int, List<LocationFix>> get() = locked { locationMap.mapValues { it.value.toList() } }

    // ---- Auth ----
    fun login(username: String?, password: String?): LoginResponse = locked {
        val u = users.firstOrNull { it.username == username && it.password == password && it.isActive }
            ?: throw ApiError(401, "Login yoki parol noto'g'ri")
        val bytes = ByteArray(24).also(random::nextBytes)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        tokens[token] = u.id
        LoginResponse(token, "bearer", userOut(u))
    }

    fun userForToken(token: String): User? = locked { tokens[token]?.let(::user) }

    // ---- Tasks ----
    fun tasksMine(u: User): List<TaskOut> = locked { taskMap.values.filter { it.assignedToUserId == u.id }.map(::taskOut) }

    fun updateTask(id: Int, req: TaskUpdateRequest): TaskOut = locked {
        var t = taskMap[id] ?: throw ApiError(404, "Topshiriq topilmadi")
        req.completionPercent?.let {
            if (it !in 0..100) throw ApiError(400, "completionPercent must be 0..100")
            t = t.copy(completionPercent = it)
        }
        req.status?.let { if (it.isBlank()) throw ApiError(400, "status is blank"); t = t.copy(status = it) }
        taskMap[id] = t
        taskOut(t)
    }

    // ---- Objects ----
    /** The user's area: same district and, if the user has mahallas, one of them (or no mahalla). */
    fun objectsFor(u: User): List<ObjectOut> = locked {
        objectMap.values.filter { o ->
            o.districtId == u.districtId &&
                (u.mahallaIds.isEmpty() || o.mahallaId == null || o.mahallaId in u.mahallaIds)
        }.map(::objectOut)
    }

    fun objectOut(id: String): ObjectOut = locked { objectOut(record(id)) }

    fun createObject(req: ObjectCreateRequest): ObjectOut = locked {
        district(req.districtId)
        checkMahalla(req.mahallaId, req.districtId)
        if (req.objectType.isBlank() || req.address.isBlank()) throw ApiError(400, "objectType and address are required")
        val n = (objectMap.keys.mapNotNull { it.substringAfter('-').toIntOrNull() }.maxOrNull() ?: 0) + 1
        val now = now()
        val o = ObjectRecord(
            id = "OBJ-%04d".format(n), objectType = req.objectType, status = "new", riskScore = 0,
            districtId = req.districtId, mahallaId = req.mahallaId, address = req.address,
            cadastreNumber = req.cadastreNumber, responsibleOrg = req.responsibleOrg,
            responsiblePerson = req.responsiblePerson, startDate = req.startDate, location = req.location,
            photos = req.photos, createdAt = now, updatedAt = now,
        )
        objectMap[o.id] = o
        objectOut(o)
    }

    fun updateObject(id: String, r: ObjectUpdateRequest): ObjectOut = locked {
        val o = record(id)
        r.mahallaId?.let { checkMahalla(it, o.districtId) }
        if (r.status != null && r.status.isBlank()) throw ApiError(400, "status is blank")
        val updated = o.copy(
            objectType = r.objectType ?: o.objectType, status = r.status ?: o.status,
            statusChangeReason = if (r.status != null) r.statusChangeReason else o.statusChangeReason,
            mahallaId = r.mahallaId ?: o.mahallaId, address = r.address ?: o.address,
            cadastreNumber = r.cadastreNumber ?: o.cadastreNumber, responsibleOrg = r.responsibleOrg ?: o.responsibleOrg,
            responsiblePerson = r.responsiblePerson ?: o.responsiblePerson, startDate = r.startDate ?: o.startDate,
            location = r.location ?: o.location, photos = r.photos ?: o.photos, documents = r.documents ?: o.documents,
            updatedAt = now(),
        )
        objectMap[id] = updated
        objectOut(updated)
    }

    fun mahallasOf(districtId: Int): List<Mahalla> = mahallas.filter { it.districtId == districtId }

    // ---- Comments ----
    fun commentsOf(objectId: String): List<Comment> = locked { record(objectId); commentMap[objectId].orEmpty().toList() }

    fun addComment(objectId: String, u: User, text: String?): Comment = locked {
        record(objectId)
        if (text.isNullOrBlank()) throw ApiError(400, "Izoh matni bo'sh")
        val c = Comment(nextCommentId++, objectId, u.fullName, text.trim(), now())
        commentMap.getOrPut(objectId) { ArrayList() }.add(c)
        c
    }

    // ---- Uploads, locations ----
    fun addUpload(name: String, contentType: String, bytes: ByteArray): Upload = locked {
        Upload(uploadList.size + 1, name, contentType, bytes).also { uploadList.add(it) }
    }

    fun upload(id: Int): Upload? = locked { uploadList.getOrNull(id - 1) }

    fun addLocation(u: User, loc: LatLng): LocationFix = locked {
        LocationFix(loc.lat, loc.lng, now()).also { locationMap.getOrPut(u.id) { ArrayList() }.add(it) }
    }

    // ---- Passport: plain text built from the object's current fields ----
    fun passport(id: String): String = locked {
        val o = objectOut(record(id))
        listOf(
            "OBYEKT PASPORTI", "",
            "ID: ${o.id}", "Turi: ${o.objectType}", "Holati: ${o.status}", "Manzil: ${o.address}",
            "Tuman: ${o.districtName}", "Mahalla: ${o.mahallaName ?: "-"}", "Kadastr raqami: ${o.cadastreNumber ?: "-"}",
            "Mas'ul tashkilot: ${o.responsibleOrg ?: "-"}", "Mas'ul shaxs: ${o.responsiblePerson ?: "-"}",
            "Boshlangan sana: ${o.startDate}", "Joylashuv: ${o.location.lat}, ${o.location.lng}",
        ).joinToString("\n", postfix = "\n")
    }

    // ---- Derivations (callers hold the lock) ----
    private fun user(id: Int) = users.firstOrNull { it.id == id } ?: error("unknown user $id")
    private fun district(id: Int) = districts.firstOrNull { it.id == id } ?: throw ApiError(400, "Tuman $id topilmadi")
    private fun mahallaName(id: Int?) = id?.let { m -> (mahallas.firstOrNull { it.id == m } ?: error("unknown mahalla $m")).name }
    private fun record(id: String) = objectMap[id] ?: throw ApiError(404, "Obyekt topilmadi")
    private fun checkMahalla(id: Int?, districtId: Int) {
        if (id != null && mahallas.none { it.id == id && it.districtId == districtId })
            throw ApiError(400, "Mahalla $id tumanga tegishli emas")
    }
    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun isOverdue(t: TaskRecord) = t.status != "tugatildi" &&
        try { LocalDate.parse(t.deadline).isBefore(today()) } catch (e: DateTimeParseException) { false }

    private fun userOut(u: User) = UserOut(
        u.id, u.username, u.fullName, u.role, u.districtId, u.districtId?.let { district(it).name }, u.mahallaIds, u.isActive,
    )

    private fun taskOut(t: TaskRecord) = TaskOut(
        t.id, t.objectId, t.assignedToUserId, user(t.assignedToUserId).fullName, t.assignedByUserId,
        user(t.assignedByUserId).fullName, t.deadline, t.completionPercent, t.status, isOverdue(t),
    )

    /**
     * activeTask = the object's most recent task (highest id), whatever its status, so a finished
     * task still shows as done ("tugatildi"); null when the object has no task.
     */
    private fun objectOut(o: ObjectRecord): ObjectOut {
        val t = taskMap.values.filter { it.objectId == o.id }.maxByOrNull { it.id }
        return ObjectOut(
            o.id, o.objectType, o.status, o.riskScore, o.districtId, district(o.districtId).name, o.mahallaId,
            mahallaName(o.mahallaId), o.address, o.cadastreNumber, o.responsibleOrg, o.responsiblePerson,
            o.startDate, o.location, o.photos, o.dronePhoto, o.documents,
            t?.let { ActiveTaskSummary(it.id, it.deadline, it.completionPercent, it.status, isOverdue(it)) },
            commentMap[o.id]?.size ?: 0, o.createdAt, o.updatedAt,
        )
    }

    companion object {
        val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

        fun load(seedPath: Path, today: () -> LocalDate = { LocalDate.now() }): StubStore =
            StubStore(moshi.adapter(Seed::class.java).fromJson(Files.readString(seedPath)) ?: error("empty seed"), today)
    }
}
