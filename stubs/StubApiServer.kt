// Stand-in for the inspection API server (NOT the real server), used by the tests and the start
// script. JDK HttpServer on 127.0.0.1 serving the app's ApiService contract from a StubStore.
package stubs

import com.squareup.moshi.JsonDataException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDate
import kotlin.text.Charsets.ISO_8859_1
import kotlin.text.Charsets.UTF_8

class StubApiServer(seedPath: Path, today: () -> LocalDate = { LocalDate.now() }) {
    /** Everything the server holds; tests read its snapshot properties. */
    val store: StubStore = StubStore.load(seedPath, today)
    private var server: HttpServer? = null
    private val anyAdapter = StubStore.moshi.adapter(Any::class.java).serializeNulls()

    val port: Int get() = server?.address?.port ?: error("server not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): StubApiServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val m = ex.requestMethod.uppercase()
            val p = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            when {
                m == "POST" && p == listOf("auth", "login") -> {
                    val form = parseForm(String(ex.requestBody.readBytes(), UTF_8))
                    json(ex, 200, store.login(form["username"], form["password"]))
                }
                m == "GET" && p.size == 3 && p[0] == "files" -> {
                    val up = p[1].toIntOrNull()?.let(store::upload) ?: throw ApiError(404, "Fayl topilmadi")
                    send(ex, 200, up.bytes, up.contentType)
                }
                else -> {
                    val action = route(ex, m, p) ?: throw ApiError(404, "Not Found")
                    action(authenticate(ex))
                }
            }
        } catch (e: ApiError) {
            if (e.code == 401) ex.responseHeaders.set("WWW-Authenticate", "Bearer")
            json(ex, e.code, mapOf("detail" to e.detail))
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { json(ex, 500, mapOf("detail" to e.toString())) }
        }
    }

    /** The handler for an authenticated call, or null when no endpoint matches. */
    private fun route(ex: HttpExchange, m: String, p: List<String>): ((User) -> Unit)? = when {
        m == "GET" && p == listOf("tasks", "mine") -> { u -> json(ex, 200, store.tasksMine(u)) }
        m == "PATCH" && p.size == 2 && p[0] == "tasks" -> { _ ->
            val id = p[1].toIntOrNull() ?: throw ApiError(404, "Topshiriq topilmadi")
            json(ex, 200, store.updateTask(id, read(ex)))
        }
        m == "GET" && p == listOf("objects") -> { u -> json(ex, 200, store.objectsFor(u)) }
        m == "POST" && p == listOf("objects") -> { _ -> json(ex, 201, store.createObject(read(ex))) }
        m == "GET" && p.size == 2 && p[0] == "objects" -> { _ -> json(ex, 200, store.objectOut(p[1])) }
        m == "PATCH" && p.size == 2 && p[0] == "objects" -> { _ -> json(ex, 200, store.updateObject(p[1], read(ex))) }
        m == "GET" && p.size == 3 && p[0] == "objects" && p[2] == "comments" -> { _ -> json(ex, 200, store.commentsOf(p[1])) }
        m == "POST" && p.size == 3 && p[0] == "objects" && p[2] == "comments" -> { u ->
            json(ex, 201, store.addComment(p[1], u, read<CommentCreateRequest>(ex).text))
        }
        m == "GET" && p.size == 3 && p[0] == "objects" && p[2] == "passport" -> { _ ->
            val text = store.passport(p[1])
            ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"passport-${p[1]}.txt\"")
            send(ex, 200, text.toByteArray(UTF_8), "text/plain; charset=utf-8")
        }
        m == "GET" && p == listOf("mahallas") -> { _ ->
            val d = parseForm(ex.requestURI.rawQuery ?: "")["districtId"]?.toIntOrNull()
                ?: throw ApiError(400, "districtId is required")
            json(ex, 200, store.mahallasOf(d))
        }
        m == "POST" && p == listOf("uploads") -> { _ -> upload(ex) }
        m == "POST" && p == listOf("locations") -> { u ->
            val fix = store.addLocation(u, read(ex))
            println("[stub-api] location from ${u.username}: ${fix.lat}, ${fix.lng} at ${fix.at}")
            send(ex, 204, null, null)
        }
        else -> null
    }

    private fun authenticate(ex: HttpExchange): User {
        val parts = ex.requestHeaders.getFirst("Authorization")?.trim()?.split(Regex("\\s+"), 2)
        if (parts == null || parts.size != 2 || !parts[0].equals("bearer", ignoreCase = true))
            throw ApiError(401, "Not authenticated")
        return store.userForToken(parts[1]) ?: throw ApiError(401, "Invalid token")
    }

    private fun upload(ex: HttpExchange) {
        val parts = parseMultipart(ex.requestHeaders.getFirst("Content-Type"), ex.requestBody.readBytes())
        val part = parts.firstOrNull { it.name == "file" } ?: throw ApiError(400, "file part missing")
        val name = part.filename?.substringAfterLast('/')?.substringAfterLast('\\')?.ifBlank { null } ?: "file"
        val up = store.addUpload(name, part.contentType ?: "application/octet-stream", part.bytes)
        val url = "${baseUrl}files/${up.id}/" + URLEncoder.encode(name, UTF_8).replace("+", "%20")
        json(ex, 201, UploadResult(url, name))
    }

    private inline fun <reified T> read(ex: HttpExchange): T = try {
        StubStore.moshi.adapter(T::class.java).fromJson(String(ex.requestBody.readBytes(), UTF_8))
            ?: throw ApiError(400, "Empty body")
    } catch (e: JsonDataException) {
        throw ApiError(400, "Invalid body: ${e.message}")
    } catch (e: IOException) { // includes malformed JSON
        throw ApiError(400, "Invalid body: ${e.message}")
    }

    private fun json(ex: HttpExchange, code: Int, value: Any) =
        send(ex, code, anyAdapter.toJson(value).toByteArray(UTF_8), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray?, contentType: String?) {
        contentType?.let { ex.responseHeaders.set("Content-Type", it) }
        if (body == null || code == 204) {
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }
    }
}

private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8)
}

class MultipartPart(val name: String?, val filename: String?, val contentType: String?, val bytes: ByteArray)

/** Minimal RFC 7578 reader: splits on the boundary, keeps each part's bytes untouched. */
fun parseMultipart(contentType: String?, body: ByteArray): List<MultipartPart> {
    val boundary = Regex("boundary=(\"[^\"]+\"|[^;\\s]+)", RegexOption.IGNORE_CASE)
        .find(contentType ?: "")?.groupValues?.get(1)?.trim('"') ?: throw ApiError(400, "multipart boundary missing")
    val data = "\r\n".toByteArray() + body // so the first delimiter also starts with CRLF
    val delim = "\r\n--$boundary".toByteArray(ISO_8859_1)
    val crlf = "\r\n".toByteArray()
    val parts = ArrayList<MultipartPart>()
    var pos = data.indexOf(delim, 0)
    while (pos >= 0) {
        val after = pos + delim.size
        if (after + 1 < data.size && data[after] == '-'.code.toByte() && data[after + 1] == '-'.code.toByte()) return parts
        val eol = data.indexOf(crlf, after)
        val next = if (eol < 0) -1 else data.indexOf(delim, eol)
        val sep = if (eol < 0) -1 else data.indexOf("\r\n\r\n".toByteArray(), eol)
        if (next < 0 || sep < 0 || sep > next) break
        val headers = String(data, eol + 2, (sep - eol - 2).coerceAtLeast(0), UTF_8).split("\r\n")
        fun header(n: String) = headers.firstOrNull { it.substringBefore(':').trim().equals(n, true) }?.substringAfter(':')?.trim()
        val disp = header("Content-Disposition") ?: ""
        // A parameter is read only in its quoted form, so a bare token value such as name=file
        // gives null in this reader. RFC 7578 takes Content-Disposition parameters from RFC 2183,
        // where a value may be either a token or a quoted string. A backslash-escaped quote inside
        // the quotes also ends the match here, so the value is cut off at that point.
        fun param(n: String) = Regex("(?:^|;)\\s*$n=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(disp)?.groupValues?.get(1)
            ?.replace("%22", "\"") // browsers and OkHttp send a quote in a filename as %22
        parts.add(MultipartPart(param("name"), param("filename"), header("Content-Type"), data.copyOfRange(sep + 4, next)))
        pos = next
    }
    throw ApiError(400, "malformed multipart body")
}

private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

/** Runs the stand-in by hand: args = [port (default 8000)] [seed path (default stubs/seed.json)]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8000
    val seed = Paths.get(args.getOrNull(1) ?: "stubs/seed.json")
    val server = StubApiServer(seed).start(port)
    println("[stub-api] stand-in inspection API on ${server.baseUrl} (seed: $seed)")
    Thread.currentThread().join()
}
