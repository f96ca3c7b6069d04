// Stand-in for the app's backend, for tests and the start command: a small JSON:API server on the
// JDK's com.sun.net.httpserver that does the work the app's calls expect, computed from its store.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Start with `StandInServer().start()` (port 0 = a free one), point the app at [baseUrl] and
 * [stop] it when done. Codes it "mails" land in [outbox]; [offerJob], [suspend] and [unverify]
 * act as the company side and the back office would.
 */
class StandInServer(private val seedResource: String = "/seed.json") {
    /** A mail the server sent: a verification or reset [code] for the address [to]. */
    data class Mail(val to: String, val subject: String, val code: String)

    internal val store = Store()
    internal val lock = Any()
    internal val mails = mutableListOf<Mail>()
    /** Challenge (password) of each userpass identity, by identity id; never echoed. */
    internal val challenges = HashMap<String, String>()
    /** Pending verification and reset codes, by identifier. */
    internal val verificationCodes = HashMap<String, String>()
    internal val resetCodes = HashMap<String, String>()
    /** Every token issued: session id and expiry (ms). */
    internal val tokens = HashMap<String, Pair<String, Long>>()

    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Path under which the API is served; [baseUrl] ends with it. */
    var basePath = "/contacts"
    var tokenLifetimeSeconds = 3600L
    var refreshTokenLifetimeSeconds = 30L * 24 * 3600
    /** Where requests and mails are logged. */
    var log: (String) -> Unit = { println("[stand-in] $it") }

    val port: Int get() = http?.address?.port ?: throw IllegalStateException("Stand-in server not started")
    val baseUrl: String get() = "http://127.0.0.1:$port$basePath"

    val outbox: List<Mail> get() = synchronized(lock) { mails.toList() }

    /** The last code mailed to [email], or null. */
    fun lastCode(email: String): String? = synchronized(lock) { mails.lastOrNull { it.to == email.lowercase() }?.code }

    init {
        val seed = StandInServer::class.java.getResourceAsStream(seedResource)?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: throw IllegalStateException("Seed $seedResource not on the class path")
        store.seed(JSONObject(seed))
    }

    /** Binds 127.0.0.1:[port] (0 picks a free port) and serves until [stop]. */
    fun start(port: Int = 0): StandInServer {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            this.executor = pool
            start()
        }
        executor = pool
        log("listening at $baseUrl")
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
    }

    /**
     * Makes a job offer, as the company side would, to the member named by [member] (user id,
     * member profile id or e-mail); returns the offer id. [sender] is a client profile id
     * (default: the first seeded one); its company makes the offer.
     */
    fun offerJob(
        member: String,
        title: String = "Job offer",
        expireAt: Date? = Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000),
        archiveAt: Date? = null,
        sender: String? = null,
    ): UUID = synchronized(lock) {
        val userId = userIdOf(member)
        val profile = profilesOf(userId).firstOrNull { it.str("type") == "member_profile" }
            ?: throw IllegalArgumentException("Member $member has no member profile")
        val client = sender?.let { store.get("sps_client_profiles", it) } ?: store.all("sps_client_profiles").first()
        val company = refId(client.opt("company")) ?: store.all("sps_companies").first().id
        val now = Dates.now()
        val offer = JSONObject().put("id", uuid()).put("type", "sps_job_offer").put("title", title)
            .put("createdAt", now).put("offeredAt", now).put("offerStatus", "OFFERED")
            .put("expireAt", expireAt?.let { Dates.format(it) } ?: JSONObject.NULL)
            .put("archiveAt", archiveAt?.let { Dates.format(it) } ?: JSONObject.NULL)
            .put("withdrawnAt", JSONObject.NULL).put("respondedAt", JSONObject.NULL)
            .put("sender", ref(client.id, "sps_client_profile")).put("recipient", ref(profile.id, "member_profile"))
            .put("company", ref(company, "sps_company"))
            .put("permissions", 755).put("ownerUuid", refId(client.opt("user")) ?: SYSTEM_OWNER)
        store.put("sps_job_offers", offer)
        log("job offer ${offer.id} \"$title\" made to $member")
        UUID.fromString(offer.id)
    }

    /**
     * Makes a verified member, as the back office would: a user with userpass and email identities
     * for [email] and [password], and a member profile, complete (name, nationality, phone,
     * experience level and the first seeded designation) when [completeProfile]. Returns the user id.
     */
    fun createMember(email: String, password: String, completeProfile: Boolean = true, name: String = "Pat Member"): String = synchronized(lock) {
        val userId = uuid()
        val now = Dates.now()
        fun owned(o: JSONObject) = o.put("createdAt", now).put("permissions", 755).put("ownerUuid", userId).put("title", JSONObject.NULL)
        store.put("users", owned(JSONObject().put("id", userId).put("type", "user").put("status", "active").put("groups", JSONArray())))
        for (identityType in listOf("userpass", "email")) {
            val identity = owned(JSONObject().put("id", uuid()).put("type", "identity").put("identityType", identityType)
                .put("identifier", email.lowercase()).put("provider", "melvonix.com").put("challenge", JSONObject.NULL)
                .put("verificationCode", JSONObject.NULL).put("resetCode", JSONObject.NULL).put("verifiedAt", now).put("user", ref(userId, "user")))
            if (identityType == "userpass") challenges[identity.id] = password
            store.put("identities", identity)
        }
        val profile = owned(JSONObject().put("id", uuid()).put("type", "member_profile").put("user", ref(userId, "user"))
            .put("isVerified", false).put("adminRemarks", JSONObject.NULL).put("designations", JSONArray()))
        if (completeProfile) {
            profile.put("name", name).put("nationality", store.all("sps_countries").first().str("title"))
                .put("phone1", "+60123456789").put("experienceLevel", store.all("sps_experience_levels").first().str("title"))
                .put("designations", JSONArray().put(ref(store.all("sps_designations").first().id, "sps_designation")))
        }
        store.put("member_profiles", profile)
        userId
    }

    /** Suspends (or with false, reactivates) the account of [member]; its logins then fail with "Account Suspended". */
    fun suspend(member: String, suspended: Boolean = true) = synchronized(lock) {
        store.get("users", userIdOf(member))!!.put("status", if (suspended) "suspended" else "active")
        Unit
    }

    /** Clears verifiedAt on every identity of [member]; its logins then fail with "Unverified Identity". */
    fun unverify(member: String) = synchronized(lock) {
        identitiesOf(userIdOf(member)).forEach { it.put("verifiedAt", JSONObject.NULL) }
    }

    /** A copy of the stored resource (flat, as the client sees it after flattening), or null. */
    fun resource(path: String, id: String): JSONObject? = synchronized(lock) { store.get(path, id)?.let { view(it) } }

    /** Copies of every stored resource under [path]. */
    fun resources(path: String): List<JSONObject> = synchronized(lock) { store.all(path).map { view(it) } }

    // region HTTP

    internal class Req(
        val method: String,
        val seg: List<String>,
        val query: Map<String, String>,
        private val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        var userId: String? = null
        var sessionId: String? = null
        val installationId: String? get() = header("X-Harbour-Installation")?.lowercase()

        fun header(name: String): String? = headers[name.lowercase()]?.takeIf { it.isNotBlank() }

        val json: JSONObject by lazy {
            val text = String(body, Charsets.UTF_8).trim()
            when {
                text.isEmpty() -> JSONObject()
                text.startsWith("[") -> JSONObject().put("data", JSONArray(text))
                else -> JSONObject(text)
            }
        }

        /** The body's `data` resource, flattened. */
        fun data(): JSONObject = flatten(json.optJSONObject("data") ?: json)
    }

    internal class Reply(val status: Int, val body: ByteArray?, val contentType: String = JSON_API)

    private fun handle(ex: HttpExchange) {
        var status = 500
        try {
            val body = ex.requestBody.use { it.readBytes() }
            val path = ex.requestURI.path.removePrefix(basePath)
            val req = Req(
                ex.requestMethod.uppercase(),
                path.split("/").filter { it.isNotEmpty() },
                queryOf(ex.requestURI.rawQuery),
                ex.requestHeaders.mapNotNull { (k, v) -> v.firstOrNull()?.let { k.lowercase() to it } }.toMap(),
                body,
            )
            val reply = try {
                synchronized(lock) { route(req) }
            } catch (e: ApiError) {
                errorReply(e)
            } catch (e: JSONException) {
                errorReply(ApiError(400, "Bad Request", e.message ?: "Malformed JSON"))
            }
            status = reply.status
            ex.responseHeaders.add("Content-Type", reply.contentType)
            val bytes = reply.body
            if (bytes == null || reply.status == 204) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        } catch (e: Exception) {
            log("error: $e")
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            log("${ex.requestMethod} ${ex.requestURI} -> $status")
            ex.close()
        }
    }

    private fun queryOf(raw: String?): Map<String, String> = raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
        val k = it.substringBefore("=")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    } ?: emptyMap()

    internal fun errorReply(e: ApiError): Reply {
        val error = JSONObject().put("status", e.status.toString()).put("title", e.title).put("detail", e.detail)
        return Reply(e.status, JSONObject().put("errors", JSONArray().put(error)).toString().toByteArray())
    }

    /** `{data, included}` for flat [data] (one object, a list, or null) and flat [included]. */
    internal fun doc(data: Any?, included: List<JSONObject> = emptyList(), status: Int = 200): Reply {
        val primary = when (data) {
            is JSONObject -> resource(data)
            is List<*> -> JSONArray().also { a -> data.forEach { a.put(resource(it as JSONObject)) } }
            else -> JSONObject.NULL
        }
        val primaryIds = (data as? List<*>)?.map { (it as JSONObject).id }?.toSet() ?: setOfNotNull((data as? JSONObject)?.id)
        val inc = JSONArray()
        included.filter { it.id !in primaryIds }.distinctBy { it.id }.forEach { inc.put(resource(it)) }
        return Reply(status, JSONObject().put("data", primary).put("included", inc).toString().toByteArray())
    }

    /**
     * Unlike a JSON:API document, which must hold at least one of data, errors or meta at top
     * level, this body is an empty object, so the 200 status alone carries the result.
     */
    internal fun ok() = Reply(200, "{}".toByteArray())

    // endregion

    // region Routing

    private fun route(req: Req): Reply {
        val seg = req.seg
        if (seg.isEmpty()) throw ApiError(404, "Not Found", "No such endpoint.")
        if (seg[0] == "files") return file(req)
        if (req.header("X-Harbour-Application-Key") == null) {
            throw ApiError(401, "Invalid Application Key", "The X-Harbour-Application-Key header is missing.")
        }
        authenticate(req)
        routeAccounts(req)?.let { return it }
        val path = seg[0]
        if (!store.knows(path)) throw ApiError(404, "Not Found", "No such endpoint: $path.")
        val id = seg.getOrNull(1)?.lowercase()
        return when {
            req.method == "GET" && seg.size == 1 -> list(req, path)
            req.method == "GET" && seg.size == 2 -> readable(req, path, id).let { doc(it, includes(req, listOf(it))) }
            req.method == "GET" && seg.size == 3 -> related(req, path, id, seg[2])
            req.method == "POST" && seg.size == 1 -> create(req, path)
            req.method == "POST" && seg.size == 3 -> command(req, path, readable(req, path, id), seg[2])
            (req.method == "PUT" || req.method == "PATCH") && seg.size == 2 ->
                if (req.header("Content-Type")?.startsWith("multipart/form-data", ignoreCase = true) == true) upload(req, path, id!!) else update(req, path, id!!)
            req.method == "DELETE" && seg.size == 2 -> delete(req, path, id!!)
            else -> throw ApiError(405, "Method Not Allowed", "${req.method} is not served here.")
        }
    }

    /** Resolves `Authorization: Bearer`: an unknown or revoked token is "Session Blacklisted". */
    private fun authenticate(req: Req) {
        val token = req.header("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // Tokens are looked up here, not verified as a JWT would be. Only tokens this instance
        // issued and has not revoked are found, since tokens is an in-memory map, so any other
        // bearer string gives Session Blacklisted.
        val (sessionId, expiresAt) = tokens[token] ?: throw ApiError(401, "Session Blacklisted", "The session is no longer valid.")
        val session = store.get("sessions", sessionId) ?: throw ApiError(401, "Session Blacklisted", "The session is no longer valid.")
        val renewingOrEnding = req.seg.getOrNull(0) == "sessions" &&
            ((req.method == "POST" && req.seg.getOrNull(2) == "renew") || req.method == "DELETE")
        if (expiresAt < System.currentTimeMillis() && !renewingOrEnding) {
            throw ApiError(401, "Session Expired", "The session token has expired; renew it.")
        }
        req.sessionId = sessionId
        req.userId = refId(session.opt("user"))
    }

    internal fun canRead(req: Req, path: String, o: JSONObject): Boolean = when (path) {
        in PUBLIC -> true
        "users" -> o.id == req.userId
        "installations" -> o.id == req.installationId || (req.userId != null && o.str("ownerUuid") == req.userId)
        "sps_job_offers" -> req.userId != null &&
            store.get("member_profiles", refId(o.opt("recipient")))?.let { refId(it.opt("user")) } == req.userId
        else -> req.userId != null && o.str("ownerUuid") == req.userId
    }

    internal fun canWrite(req: Req, path: String, o: JSONObject): Boolean =
        (req.userId != null && o.str("ownerUuid") == req.userId) || (path == "installations" && o.id == req.installationId)

    internal fun readable(req: Req, path: String, id: String?): JSONObject {
        val o = store.get(path, id)?.takeIf { canRead(req, path, it) } ?: throw ApiError(404, "Not Found", "No $path/$id.")
        return view(o)
    }

    private fun writable(req: Req, path: String, id: String): JSONObject {
        val o = store.get(path, id) ?: throw ApiError(404, "Not Found", "No $path/$id.")
        if (!canWrite(req, path, o)) throw ApiError(403, "Forbidden", "Only the owner may change $path/$id.")
        return o
    }

    // endregion

    // region Reads

    /** A copy with the server-computed fields filled in. */
    internal fun view(o: JSONObject): JSONObject {
        val v = o.copy()
        val id = v.id
        fun pointing(path: String, key: String) = store.all(path).filter { refId(it.opt(key)) == id }
        when (v.str("type")) {
            "user" -> {
                v.put("identities", refs(identitiesOf(id)))
                v.put("profiles", refs(profilesOf(id)))
                if (!v.has("groups")) v.put("groups", JSONArray())
            }
            "member_profile" -> v.put("designationCount", idsOf(v.opt("designations")).size)
            "sps_designation" -> {
                v.put("contractorCount", store.all("member_profiles").count { id in idsOf(it.opt("designations")) })
                v.put("contractor", JSONArray())
            }
            "sps_designation_category" -> pointing("sps_designations", "category").let {
                v.put("designation", refs(it)).put("designationCount", it.size)
            }
            "sps_company" -> {
                pointing("sps_job_offers", "company").let { v.put("offers", refs(it)).put("offersCount", it.size) }
                pointing("sps_client_profiles", "company").let { v.put("staff", refs(it)).put("staffCount", it.size) }
            }
            "sps_client_profile" -> pointing("sps_job_offers", "sender").let {
                v.put("sentOffers", refs(it)).put("sentOffersCount", it.size)
            }
        }
        if (store.files.containsKey(id)) {
            v.put("url", "$baseUrl/files/$id?raw=true").put("preview", "$baseUrl/files/$id?raw=true&preview=true")
        }
        return v
    }

    internal fun identitiesOf(userId: String?) = store.all("identities").filter { refId(it.opt("user")) == userId }

    internal fun profilesOf(userId: String?) =
        (store.all("member_profiles") + store.all("sps_client_profiles")).filter { refId(it.opt("user")) == userId }

    /** A user id from a user id, member profile id or identifier (e-mail). */
    internal fun userIdOf(member: String): String {
        val key = member.lowercase()
        return store.get("users", key)?.id
            ?: store.get("member_profiles", key)?.let { refId(it.opt("user")) }
            ?: store.all("identities").firstOrNull { it.str("identifier") == key }?.let { refId(it.opt("user")) }
            ?: throw IllegalArgumentException("No member $member")
    }

    private fun list(req: Req, path: String): Reply {
        val size = req.query["page[size]"]?.toIntOrNull()?.coerceAtLeast(1) ?: 500
        val number = req.query["page[number]"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val predicate = filterOf(req.query["filter"])
        val all = store.all(path).filter { canRead(req, path, it) }.map { view(it) }.filter { predicate?.invoke(it) ?: true }
        val page = sortBy(all, req.query["sort"]).drop(number * size).take(size)
        return doc(page, includes(req, page))
    }

    private fun related(req: Req, path: String, id: String?, key: String): Reply {
        val items = idsOf(readable(req, path, id).opt(key).let { if (it is JSONObject) JSONArray().put(it) else it })
            .mapNotNull { store.get(it) }.filter { o -> store.pathOf(o.id)?.let { canRead(req, it, o) } == true }.map { view(it) }
        return doc(items, includes(req, items))
    }

    /** The resources named by `include=a,b.c`, readable by the caller. */
    internal fun includes(req: Req, roots: List<JSONObject>, spec: String? = req.query["include"]): List<JSONObject> {
        val out = LinkedHashMap<String, JSONObject>()
        spec?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { chain ->
            var level = roots
            for (key in chain.split(".")) {
                level = level.flatMap { o -> o.opt(key).let { if (it is JSONObject) listOf(refId(it)) else idsOf(it) } }
                    .mapNotNull { store.get(it) }
                    .filter { o -> store.pathOf(o.id)?.let { canRead(req, it, o) } == true }
                    .map { view(it) }
                level.forEach { out[it.id] = it }
            }
        }
        return out.values.toList()
    }

    private fun file(req: Req): Reply {
        val id = req.seg.getOrNull(1)?.lowercase()
        val (bytes, mimetype) = store.files[id] ?: throw ApiError(404, "Not Found", "No file $id.")
        if (req.query["raw"] == "true") return Reply(200, bytes, mimetype)
        return doc(view(store.get(id)!!))
    }

    // endregion

    // region Writes

    /** Fields a member may not set through create or update, by path ("*" for all). */
    private val serverOwned = mapOf(
        "*" to setOf("id", "type", "createdAt", "modifiedAt", "ownerUuid", "groupUuid", "permissions", "uri", "url", "preview"),
        "member_profiles" to setOf("isVerified", "adminRemarks", "designations", "designationCount", "user"),
        "users" to setOf("status", "identities", "profiles", "groups"),
    )

    /** What members may create with a POST (installations, users and identities have their own routes). */
    private val creatable = setOf("member_profiles", "sps_vitas", "profile_photos", "file_searchables")

    private fun create(req: Req, path: String): Reply {
        if (path !in creatable) throw ApiError(403, "Forbidden", "Members may not create $path.")
        val userId = req.userId ?: throw ApiError(401, "Unauthorized", "A session is required.")
        val d = req.data()
        val id = d.str("id")?.lowercase()?.takeIf { isUuid(it) } ?: uuid()
        if (store.get(id) != null) throw ApiError(409, "Conflict", "$path/$id already exists.")
        val o = JSONObject().put("id", id).put("type", TYPES[path])
            .put("createdAt", d.str("createdAt")?.takeIf { Dates.parse(it) != null } ?: Dates.now())
            .put("permissions", 755).put("ownerUuid", userId)
        merge(path, o, d)
        if (path == "member_profiles") {
            o.put("user", ref(userId, "user")).put("isVerified", false).put("adminRemarks", JSONObject.NULL)
            o.put("designations", designationRefs(d.opt("designations")))
        }
        store.put(path, o)
        link(req, o)
        return doc(view(o), status = 201)
    }

    private fun update(req: Req, path: String, id: String): Reply {
        val o = writable(req, path, id)
        merge(path, o, req.data())
        o.put("modifiedAt", Dates.now())
        link(req, o)
        return doc(view(o))
    }

    private fun delete(req: Req, path: String, id: String): Reply {
        writable(req, path, id)
        store.remove(id)
        return Reply(204, null)
    }

    /** Copies the member-settable fields of [d] onto [o]; lists sent as strings become arrays. */
    private fun merge(path: String, o: JSONObject, d: JSONObject) {
        val owned = serverOwned.getValue("*") + serverOwned[path].orEmpty()
        d.keys().forEach { k -> if (k !in owned) o.put(k, d.opt(k)) }
        (o.opt("languages") as? String)?.let { o.put("languages", JSONArray(stringList(it))) }
    }

    private fun designationRefs(v: Any?) =
        JSONArray().also { a -> idsOf(v).filter { store.get("sps_designations", it) != null }.forEach { a.put(ref(it, "sps_designation")) } }

    /** Points the member's profile at a CV or photo they stored. */
    private fun link(req: Req, o: JSONObject) {
        val (key, owner) = when (o.str("type")) {
            "sps_vita" -> "curriculumVitae" to o.opt("contractor")
            "profile_photo" -> "photo" to o.opt("ownerProfile")
            else -> return
        }
        store.get("member_profiles", refId(owner))?.takeIf { canWrite(req, "member_profiles", it) }
            ?.put(key, ref(o.id, o.getString("type")))
    }

    /** Multipart PUT of a file resource (part `file`); creates the resource when it doesn't exist yet. */
    private fun upload(req: Req, path: String, id: String): Reply {
        val part = Multipart.parts(req.header("Content-Type")!!, req.body).let { parts -> parts.firstOrNull { it.name == "file" } ?: parts.firstOrNull() }
            ?: throw ApiError(400, "Bad Request", "No file part in the upload.")
        val o = store.get(path, id)?.also { if (!canWrite(req, path, it)) throw ApiError(403, "Forbidden", "Only the owner may change $path/$id.") }
            ?: run {
                val userId = req.userId ?: throw ApiError(401, "Unauthorized", "A session is required.")
                if (path !in creatable) throw ApiError(403, "Forbidden", "Members may not create $path.")
                val profile = profilesOf(userId).firstOrNull { it.str("type") == "member_profile" }
                val owner = profile?.let { ref(it.id, "member_profile") } ?: ref(userId, "user")
                JSONObject().put("id", id).put("type", TYPES[path]).put("createdAt", Dates.now())
                    .put("permissions", 755).put("ownerUuid", userId)
                    .put(if (path == "profile_photos") "ownerProfile" else "contractor", owner)
            }
        val mimetype = part.contentType?.substringBefore(";")?.trim()?.takeIf { it.isNotEmpty() } ?: "application/octet-stream"
        o.put("mimetype", mimetype).put("size", part.bytes.size).put("modifiedAt", Dates.now())
        if (o.str("title") == null) o.put("title", part.filename ?: "Untitled")
        store.files[id] = part.bytes to mimetype
        store.put(path, o)
        link(req, o)
        return doc(view(o))
    }

    /** `set_designations` on a member profile, `accept` / `decline` on a job offer. */
    private fun command(req: Req, path: String, target: JSONObject, name: String): Reply {
        val d = req.data()
        return when ("$path/$name") {
            "member_profiles/set_designations" -> {
                val o = writable(req, path, target.id)
                o.put("designations", designationRefs(d.opt("designations"))).put("modifiedAt", Dates.now())
                val v = view(o)
                doc(v, includes(req, listOf(v), "designations"))
            }
            "sps_job_offers/accept", "sps_job_offers/decline" -> {
                val o = store.get(path, target.id)!!
                if (o.str("offerStatus") != "OFFERED") throw ApiError(409, "Offer Not Pending", "This offer is ${o.str("offerStatus")?.lowercase()}.")
                if (Dates.parse(o.str("expireAt"))?.before(Date()) == true) throw ApiError(409, "Offer Expired", "This offer has expired.")
                o.put("offerStatus", if (name == "accept") "ACCEPTED" else "DECLINED").put("respondedAt", Dates.now()).put("modifiedAt", Dates.now())
                doc(view(o))
            }
            else -> throw ApiError(404, "Not Found", "No command $name on $path.")
        }
    }

    // endregion

    internal companion object {
        const val JSON_API = "application/vnd.api+json"
    }
}

