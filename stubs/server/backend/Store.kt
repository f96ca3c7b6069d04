// Stand-in for the app's backend, for tests and the start command: the in-memory store, the
// JSON:API shapes, dates, and the query terms (filter, sort) it understands.
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Path, as the client names it, to the resource type it carries. */
internal val TYPES = linkedMapOf(
    "users" to "user", "identities" to "identity", "sessions" to "session", "installations" to "installation",
    "groups" to "group", "settings" to "setting", "om_factories" to "om_factory",
    "member_profiles" to "member_profile", "profile_photos" to "profile_photo", "sps_vitas" to "sps_vita",
    "file_searchables" to "file_searchable", "gen_images" to "gen_image", "sps_notes" to "sps_note",
    "sps_job_offers" to "sps_job_offer", "sps_companies" to "sps_company", "sps_client_profiles" to "sps_client_profile",
    "sps_designations" to "sps_designation", "sps_designation_categories" to "sps_designation_category",
    "sps_countries" to "sps_country", "sps_languages" to "sps_language", "sps_experience_levels" to "sps_experience_level",
)

/** Anyone may read these; everything else is readable by its owner only (job offers: by their recipient). */
internal val PUBLIC = setOf(
    "settings", "om_factories", "groups", "gen_images", "sps_companies", "sps_client_profiles", "sps_designations",
    "sps_designation_categories", "sps_countries", "sps_languages", "sps_experience_levels",
)

/** Owner of seeded data that no member may write. */
internal const val SYSTEM_OWNER = "5e7f0c1a-0000-4000-8000-000000000001"

internal class ApiError(val status: Int, val title: String, val detail: String = title) : Exception(detail)

internal fun uuid() = UUID.randomUUID().toString()

internal fun isUuid(s: String?) = s != null && runCatching { UUID.fromString(s) }.isSuccess && s.length == 36

/** The value under [k] as a string, or null when absent or JSON null. */
internal fun JSONObject.str(k: String): String? = opt(k).let { if (it == null || it == JSONObject.NULL) null else it.toString() }

internal val JSONObject.id: String get() = getString("id")

internal fun JSONObject.copy() = JSONObject(toString())

internal fun ref(id: String, type: String): JSONObject = JSONObject().put("id", id).put("type", type)

internal fun refs(items: List<JSONObject>) = JSONArray().also { a -> items.forEach { a.put(ref(it.id, it.str("type") ?: "object")) } }

/** The id a relationship value points at: `{id, type}` or a bare id string. */
internal fun refId(v: Any?): String? = when (v) {
    is JSONObject -> v.str("id")?.lowercase()
    is String -> v.lowercase()
    else -> null
}

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Ids of a to-many value: `[{id}]`, `["id"]`, or a list written as the string "[a, b]". */
internal fun idsOf(v: Any?): List<String> = when (v) {
    is JSONArray -> (0 until v.length()).mapNotNull { refId(v.opt(it)) }
    is String -> stringList(v)
    else -> emptyList()
}

/** A list that reached the wire as its toString(), e.g. "[English, French]". */
internal fun stringList(s: String): List<String> =
    s.trim().removePrefix("[").removeSuffix("]").split(",").map { it.trim() }.filter { it.isNotEmpty() }

/** A JSON:API resource object made flat, as the client's flattenJson does, less the client-only flags. */
internal fun flatten(r: JSONObject): JSONObject {
    val out = if (r.has("attributes") || r.has("relationships")) {
        (r.optJSONObject("attributes") ?: JSONObject()).copy().also { out ->
            r.str("id")?.let { out.put("id", it) }
            r.str("type")?.let { out.put("type", it) }
            r.optJSONObject("relationships")?.let { rels ->
                rels.keys().forEach { k -> rels.optJSONObject(k)?.takeIf { it.has("data") }?.let { out.put(k, it.opt("data")) } }
            }
        }
    } else r.copy()
    listOf("isInserted", "hasChanges").forEach { out.remove(it) }
    return out
}

/** A flat object as a JSON:API resource: objects and arrays of objects become relationships. */
internal fun resource(o: JSONObject): JSONObject {
    val attributes = JSONObject()
    val relationships = JSONObject()
    o.keys().forEach { k ->
        val v = o.opt(k)
        when {
            k == "id" || k == "type" -> {}
            v is JSONObject || (v is JSONArray && (0 until v.length()).all { v.opt(it) is JSONObject }) ->
                relationships.put(k, JSONObject().put("data", v))
            else -> attributes.put(k, v)
        }
    }
    return JSONObject().put("id", o.opt("id")).put("type", o.opt("type"))
        .put("attributes", attributes).put("relationships", relationships)
}

internal object Dates {
    /** The one format the server writes; the client's ISO-8601 helpers read it. */
    var pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private val utc = TimeZone.getTimeZone("UTC")
    private val readers = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
        "EEE MMM dd HH:mm:ss zzz yyyy",
    )

    fun format(d: Date): String = SimpleDateFormat(pattern, Locale.US).apply { timeZone = utc }.format(d)

    fun now() = format(Date())

    /** A date from any of the usual ISO-8601 forms, Date.toString() or epoch milliseconds; else null. */
    fun parse(v: Any?): Date? {
        if (v is Number) return Date(v.toLong())
        val s = (v as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (s.all { it.isDigit() } && s.length >= 12) return Date(s.toLong())
        for (p in readers) {
            val f = SimpleDateFormat(p, Locale.US).apply { timeZone = utc; isLenient = false }
            val pos = ParsePosition(0)
            val d = f.parse(s, pos)
            if (d != null && pos.index == s.length) return d
        }
        return null
    }
}

/** Resources by path and id, the uploaded bytes by resource id, and the path of every id. */
internal class Store {
    private val byPath = LinkedHashMap<String, LinkedHashMap<String, JSONObject>>()
    private val pathOfId = HashMap<String, String>()
    val files = HashMap<String, Pair<ByteArray, String>>()

    fun put(path: String, o: JSONObject): JSONObject {
        val id = o.id.lowercase()
        o.put("id", id)
        byPath.getOrPut(path) { LinkedHashMap() }[id] = o
        pathOfId[id] = path
        return o
    }

    fun get(path: String, id: String?): JSONObject? = byPath[path]?.get(id?.lowercase())

    fun get(id: String?): JSONObject? = pathOf(id)?.let { get(it, id) }

    fun pathOf(id: String?): String? = pathOfId[id?.lowercase()]

    fun all(path: String): List<JSONObject> = byPath[path]?.values?.toList() ?: emptyList()

    fun knows(path: String) = path in TYPES || byPath.containsKey(path)

    fun remove(id: String) {
        pathOfId.remove(id)?.let { byPath[it]?.remove(id) }
        files.remove(id)
    }

    /** Loads `{path: [flat resource, ...]}`, filling type, createdAt, permissions and ownerUuid. */
    fun seed(json: JSONObject) {
        json.keys().forEach { path ->
            json.optJSONArray(path)?.objects()?.forEach { o ->
                if (!o.has("id")) o.put("id", uuid())
                if (!o.has("type")) o.put("type", TYPES[path] ?: path.removeSuffix("s"))
                if (!o.has("createdAt")) o.put("createdAt", Dates.now())
                if (!o.has("permissions")) o.put("permissions", 755)
                if (!o.has("ownerUuid")) o.put("ownerUuid", SYSTEM_OWNER)
                put(path, o)
            }
        }
    }
}

/** Comparison for sorting and filter terms: numbers, then dates, then text without case. */
internal fun compareValues(a: Any, b: Any): Int? {
    val x = a.toString()
    val y = b.toString()
    x.toDoubleOrNull()?.let { n -> y.toDoubleOrNull()?.let { return n.compareTo(it) } }
    if (x.length >= 10 && y.length >= 10) Dates.parse(x)?.let { d -> Dates.parse(y)?.let { return d.compareTo(it) } }
    return null
}

/** Sorts by "a,-b" (minus for descending); nulls go last either way. */
internal fun sortBy(items: List<JSONObject>, spec: String?): List<JSONObject> {
    val keys = spec?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return items
    return items.sortedWith { p, q ->
        for (key in keys) {
            val field = key.removePrefix("-")
            val a = plain(p.opt(field))
            val b = plain(q.opt(field))
            val c = when {
                a == null && b == null -> 0
                a == null -> return@sortedWith 1
                b == null -> return@sortedWith -1
                else -> compareValues(a, b) ?: a.toString().compareTo(b.toString(), ignoreCase = true)
            }
            if (c != 0) return@sortedWith if (key.startsWith("-")) -c else c
        }
        0
    }
}

/** A field as a comparable value: relationships by their id, JSON null as null. */
private fun plain(v: Any?): Any? = when (v) {
    null, JSONObject.NULL -> null
    is JSONObject -> refId(v)
    else -> v
}

/**
 * The URL filter as a predicate, or null when there is none or it can't be read (the client
 * re-filters, so an unread filter only widens the page). Terms: `field OP value` with OP one of
 * = == != <> < <= > >= (or eq ne lt le gt ge), `field LIKE 'pat%'`, `field IS [NOT] NULL`;
 * joined by AND / OR, grouped by parentheses; values bare or in '…' / "…". A relationship
 * field compares by its id; a to-many field matches when any element does. A < or > term whose
 * sides are neither numbers nor dates holds for any non-null field.
 */
internal fun filterOf(text: String?): ((JSONObject) -> Boolean)? {
    if (text.isNullOrBlank()) return null
    return runCatching { FilterParser(text).parse() }.getOrNull()
}

private class FilterParser(text: String) {
    private val tokens = Regex("""\s*(\(|\)|!=|<>|<=|>=|==|=|<|>|'(?:[^']|'')*'|"(?:[^"\\]|\\.)*"|[^\s()=!<>'"]+)""")
        .findAll(text).map { it.groupValues[1] }.toList()
    private var i = 0

    fun parse(): (JSONObject) -> Boolean = or().also { require(i == tokens.size) }

    private fun peekWord(w: String) = i < tokens.size && tokens[i].equals(w, ignoreCase = true)

    private fun next(): String = tokens.getOrNull(i++) ?: throw IllegalArgumentException("filter ended early")

    private fun or(): (JSONObject) -> Boolean {
        var left = and()
        while (peekWord("OR")) { i++; val l = left; val r = and(); left = { l(it) || r(it) } }
        return left
    }

    private fun and(): (JSONObject) -> Boolean {
        var left = primary()
        while (peekWord("AND")) { i++; val l = left; val r = primary(); left = { l(it) && r(it) } }
        return left
    }

    private fun primary(): (JSONObject) -> Boolean {
        if (peekWord("NOT")) { i++; val p = primary(); return { !p(it) } }
        if (tokens.getOrNull(i) == "(") {
            i++
            val inner = or()
            require(next() == ")")
            return inner
        }
        val field = next()
        val op = next().lowercase()
        if (op == "is") {
            val negate = peekWord("NOT").also { if (it) i++ }
            require(next().equals("null", ignoreCase = true))
            return { o -> values(o, field).isEmpty() != negate }
        }
        val value = unquote(next())
        if (value.equals("null", ignoreCase = true) && op in setOf("=", "==", "eq")) return { o -> values(o, field).isEmpty() }
        val test: (Any) -> Boolean = when (op) {
            "=", "==", "eq" -> { v -> compareValues(v, value) == 0 || v.toString().equals(value, ignoreCase = true) }
            "!=", "<>", "ne", "neq" -> { v -> !(compareValues(v, value) == 0 || v.toString().equals(value, ignoreCase = true)) }
            "<", "lt" -> { v -> compareValues(v, value)?.let { it < 0 } ?: true }
            "<=", "le", "lte" -> { v -> compareValues(v, value)?.let { it <= 0 } ?: true }
            ">", "gt" -> { v -> compareValues(v, value)?.let { it > 0 } ?: true }
            ">=", "ge", "gte" -> { v -> compareValues(v, value)?.let { it >= 0 } ?: true }
            "like" -> {
                val regex = Regex(value.split("%").joinToString(".*") { part -> part.split("_").joinToString(".") { Regex.escape(it) } }, RegexOption.IGNORE_CASE)
                val pattern: (Any) -> Boolean = if ('%' in value || '_' in value) { v -> regex.matches(v.toString()) } else { v -> v.toString().contains(value, ignoreCase = true) }
                pattern
            }
            else -> throw IllegalArgumentException("unknown operator $op")
        }
        val negative = op in setOf("!=", "<>", "ne", "neq")
        return { o -> values(o, field).let { vs -> if (negative) vs.all(test) else vs.any(test) } }
    }

    private fun unquote(t: String) = when {
        t.length >= 2 && t.startsWith("'") && t.endsWith("'") -> t.substring(1, t.length - 1).replace("''", "'")
        t.length >= 2 && t.startsWith("\"") && t.endsWith("\"") -> t.substring(1, t.length - 1).replace("\\\"", "\"")
        else -> t
    }

    private fun values(o: JSONObject, field: String): List<Any> = when (val v = o.opt(field)) {
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> (0 until v.length()).mapNotNull { plain(v.opt(it)) }
        else -> listOfNotNull(plain(v))
    }
}

/** multipart/form-data bodies, as the client's uploads send them. */
internal object Multipart {
    class Part(val name: String?, val filename: String?, val contentType: String?, val bytes: ByteArray)

    fun parts(contentType: String, body: ByteArray): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyList()
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = mutableListOf<Part>()
        // The body opens with the delimiter less its leading CRLF.
        var pos = indexOf(body, "--$boundary".toByteArray(), 0)
        while (pos >= 0) {
            val start = pos + boundary.length + 2
            if (start + 2 > body.size || (body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte())) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0) break
            val headers = String(body, start, headerEnd - start, Charsets.ISO_8859_1).split("\r\n").filter { it.isNotBlank() }
            val dataEnd = indexOf(body, delimiter, headerEnd + 4)
            if (dataEnd < 0) break
            fun header(name: String) = headers.firstOrNull { it.startsWith("$name:", ignoreCase = true) }?.substringAfter(":")?.trim()
            val disposition = header("Content-Disposition").orEmpty()
            fun param(name: String) = Regex("""(?:^|;)\s*$name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            parts += Part(param("name"), param("filename"), header("Content-Type"), body.copyOfRange(headerEnd + 4, dataEnd))
            pos = dataEnd + 2
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
