// Stand-in for the app's backend, for tests and the start command: installations, anonymous
// users, sessions (login, extend, renew, logout) and identities (sign-up, verification, resets).
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.Date
import kotlin.random.Random

/** The account routes, or null when [req] is not one of them. */
internal fun StandInServer.routeAccounts(req: StandInServer.Req): StandInServer.Reply? {
    val seg = req.seg
    val post = req.method == "POST"
    return when {
        post && seg == listOf("installations") -> createInstallation(req)
        post && seg == listOf("users") -> createAnonymousUser(req)
        post && seg == listOf("sessions") -> login(req)
        post && seg.size == 3 && seg[0] == "sessions" && seg[2] == "extend" -> extend(req, seg[1].lowercase())
        post && seg.size == 3 && seg[0] == "sessions" && seg[2] == "renew" -> renew(req, seg[1].lowercase())
        req.method == "DELETE" && seg.size == 2 && seg[0] == "sessions" -> endSession(req, seg[1].lowercase())
        post && seg == listOf("identities") -> signUp(req)
        post && seg.size == 3 && seg[0] == "identities" -> identityCommand(req, seg[1], seg[2])
        (req.method == "PUT" || req.method == "PATCH") && seg.size == 2 && seg[0] == "identities" -> updateIdentity(req, seg[1].lowercase())
        else -> null
    }
}

private fun StandInServer.requireInstallation(req: StandInServer.Req): String =
    req.installationId?.takeIf { store.get("installations", it) != null }
        ?: throw ApiError(400, "Invalid Installation", "The installation is not registered.")

private fun StandInServer.requireUser(req: StandInServer.Req): String =
    req.userId ?: throw ApiError(401, "Unauthorized", "A session is required.")

private fun StandInServer.createInstallation(req: StandInServer.Req): StandInServer.Reply {
    val d = req.data()
    val id = d.str("id")?.lowercase()?.takeIf { isUuid(it) } ?: uuid()
    if (store.get(id) != null) throw ApiError(409, "Conflict", "installations/$id already exists.")
    d.remove("uri")
    // Made before any user exists and written by whoever uses the device: others may write it.
    d.put("id", id).put("type", "installation").put("permissions", 777)
        .put("ownerUuid", req.userId ?: d.opt("ownerUuid") ?: JSONObject.NULL)
    if (Dates.parse(d.str("createdAt")) == null) d.put("createdAt", Dates.now())
    store.put("installations", d)
    return doc(view(d), status = 201)
}

/** POST users: a new anonymous user on this installation; the reply's data is its Session. */
private fun StandInServer.createAnonymousUser(req: StandInServer.Req): StandInServer.Reply {
    val installation = requireInstallation(req)
    val d = req.data()
    val id = d.str("id")?.lowercase()?.takeIf { isUuid(it) && store.get(it) == null } ?: uuid()
    val user = JSONObject().put("id", id).put("type", "user").put("status", "active")
        .put("title", JSONObject.NULL).put("createdAt", Dates.now()).put("permissions", 755).put("ownerUuid", id)
        .put("groups", JSONArray())
    store.put("users", user)
    return sessionReply(newSession(id, installation), 201)
}

private fun StandInServer.newSession(userId: String, installationId: String): JSONObject {
    val session = JSONObject().put("id", uuid()).put("type", "session").put("title", JSONObject.NULL)
        .put("user", ref(userId, "user")).put("installation", ref(installationId, "installation"))
        .put("createdAt", Dates.now()).put("permissions", 755).put("ownerUuid", userId)
    issueTokens(session, refresh = true)
    return store.put("sessions", session)
}

/** A fresh token (and refresh token), each `a.<base64url {"exp": seconds, …}>.c`. */
private fun StandInServer.issueTokens(session: JSONObject, refresh: Boolean) {
    val now = System.currentTimeMillis()
    fun jwt(exp: Long): String {
        val payload = JSONObject().put("exp", exp).put("sid", session.id).put("jti", uuid()).toString()
        // Unlike a JWT, whose three base64url parts are a header, the claims and a signature, only
        // the middle part here carries data. The first and last parts are the fixed letters a and
        // c, so the token itself proves nothing, and an access token's validity rests only on the
        // tokens map filled below.
        return "a." + Base64.getUrlEncoder().encodeToString(payload.toByteArray()) + ".c"
    }
    val exp = now / 1000 + tokenLifetimeSeconds
    val token = jwt(exp)
    tokens[token] = session.id to exp * 1000
    session.put("token", token).put("modifiedAt", Dates.format(Date(now)))
    if (refresh) session.put("refreshToken", jwt(now / 1000 + refreshTokenLifetimeSeconds))
}

/** The Session as data; the user, identities and profiles included. */
private fun StandInServer.sessionReply(session: JSONObject, status: Int = 200): StandInServer.Reply {
    val userId = refId(session.opt("user"))
    val included = listOf(store.get("users", userId)!!) + identitiesOf(userId) + profilesOf(userId)
    return doc(view(session), included.map { view(it) }, status)
}

private fun StandInServer.login(req: StandInServer.Req): StandInServer.Reply {
    val installation = requireInstallation(req)
    val d = req.data()
    val identifier = d.str("identifier")?.lowercase()
    val identity = store.all("identities").firstOrNull { it.str("identityType") == "userpass" && it.str("identifier") == identifier }
    if (identity == null || challenges[identity.id] == null || challenges[identity.id] != d.str("challenge")) {
        throw ApiError(401, "Invalid Credentials", "Invalid identifier and/or challenge.")
    }
    val userId = refId(identity.opt("user"))!!
    when (store.get("users", userId)?.str("status")) {
        "suspended" -> throw ApiError(403, "Account Suspended", "This account has been suspended.")
        "deactivated" -> throw ApiError(403, "Account Deactivated", "This account has been deactivated.")
    }
    if (identitiesOf(userId).none { it.str("verifiedAt") != null }) {
        mailVerificationCode(identifier!!)
        throw ApiError(403, "Unverified Identity", "Please verify your identity with the code sent to $identifier.")
    }
    return sessionReply(newSession(userId, installation), 201)
}

private fun StandInServer.sessionOf(req: StandInServer.Req, id: String): JSONObject {
    val session = store.get("sessions", id) ?: throw ApiError(401, "Session Blacklisted", "The session is no longer valid.")
    if (req.sessionId != null && req.sessionId != id) throw ApiError(403, "Forbidden", "Not your session.")
    return session
}

/** sessions/<id>/extend: a new token with a later expiry, same session. */
private fun StandInServer.extend(req: StandInServer.Req, id: String): StandInServer.Reply {
    val session = sessionOf(req, id)
    if (req.sessionId == null) throw ApiError(401, "Unauthorized", "A session token is required.")
    issueTokens(session, refresh = false)
    return sessionReply(session)
}

/** sessions/<id>/renew with the refresh token: a new session (new id) replaces this one. */
private fun StandInServer.renew(req: StandInServer.Req, id: String): StandInServer.Reply {
    val session = sessionOf(req, id)
    val refreshToken = req.data().str("refreshToken")
    val expiry = refreshToken?.split(".")?.getOrNull(1)
        ?.let { runCatching { JSONObject(String(Base64.getUrlDecoder().decode(it))).optLong("exp") * 1000 }.getOrNull() }
    // The refresh token never enters tokens. It passes only by equality with the copy stored on
    // the session plus its payload exp (seconds, times 1000 above), with no signature check such
    // as a JWT verifier makes.
    if (refreshToken != session.str("refreshToken") || expiry == null || expiry < System.currentTimeMillis()) {
        throw ApiError(401, "Session Blacklisted", "The refresh token is not valid.")
    }
    val renewed = newSession(refId(session.opt("user"))!!, refId(session.opt("installation"))!!)
    revoke(id)
    return sessionReply(renewed)
}

private fun StandInServer.endSession(req: StandInServer.Req, id: String): StandInServer.Reply {
    val session = store.get("sessions", id)
    if (session != null && (req.sessionId == id || refId(session.opt("user")) == req.userId)) revoke(id)
    return StandInServer.Reply(204, null)
}

private fun StandInServer.revoke(sessionId: String) {
    store.remove(sessionId)
    tokens.entries.removeAll { it.value.first == sessionId }
}

/** POST identities[?session=true]: the caller's user takes these identities (a sign-up). */
private fun StandInServer.signUp(req: StandInServer.Req): StandInServer.Reply {
    val userId = requireUser(req)
    val installation = requireInstallation(req)
    val items = when (val data = req.json.opt("data")) {
        is JSONArray -> data.objects()
        is JSONObject -> listOf(data)
        else -> listOf(req.json)
    }.map { flatten(it) }
    for (item in items) {
        if (refId(item.opt("user"))?.let { it != userId } == true) throw ApiError(403, "Forbidden", "Identities can only be added to your own user.")
        val identifier = item.str("identifier")?.lowercase() ?: throw ApiError(400, "Bad Request", "An identity needs an identifier.")
        if (store.all("identities").any { it.str("identityType") == item.str("identityType") && it.str("identifier") == identifier }) {
            throw ApiError(409, "Identifier Taken", "The identifier \"$identifier\" has been taken.")
        }
    }
    val created = items.map { item ->
        val id = item.str("id")?.lowercase()?.takeIf { isUuid(it) && store.get(it) == null } ?: uuid()
        if (item.str("identityType") == "userpass") item.str("challenge")?.let { challenges[id] = it }
        store.put("identities", JSONObject().put("id", id).put("type", "identity")
            .put("identityType", item.str("identityType") ?: "userpass").put("identifier", item.str("identifier")!!.lowercase())
            .put("provider", item.str("provider") ?: JSONObject.NULL)
            .put("challenge", JSONObject.NULL).put("verificationCode", JSONObject.NULL).put("resetCode", JSONObject.NULL)
            .put("verifiedAt", JSONObject.NULL).put("user", ref(userId, "user"))
            .put("title", JSONObject.NULL).put("createdAt", Dates.now()).put("permissions", 755).put("ownerUuid", userId))
    }
    (created.firstOrNull { it.str("identityType") == "email" } ?: created.firstOrNull())?.let { mailVerificationCode(it.getString("identifier")) }
    if (req.query["session"] == "true") return sessionReply(newSession(userId, installation), 201)
    return doc(created.map { view(it) }, status = 201)
}

/** The identifier a path segment names: an identity id or the identifier itself. */
private fun StandInServer.identifierOf(segment: String): String =
    store.get("identities", segment)?.str("identifier") ?: segment.lowercase()

private fun StandInServer.identityCommand(req: StandInServer.Req, segment: String, name: String): StandInServer.Reply {
    val identifier = identifierOf(segment)
    val matching = store.all("identities").filter { it.str("identifier") == identifier }
    val userpass = matching.firstOrNull { it.str("identityType") == "userpass" }
    val d = req.data()
    return when (name) {
        "request_verification_code" -> {
            if (matching.isEmpty()) throw ApiError(404, "Identity Not Found", "No identity uses \"$identifier\".")
            mailVerificationCode(identifier)
            ok()
        }
        "verify" -> {
            val code = d.str("verificationCode")
            if (matching.isEmpty() || code == null || verificationCodes[identifier] != code) {
                throw ApiError(404, "Identity Not Found", "No identity matches this verification code.")
            }
            verificationCodes.remove(identifier)
            val now = Dates.now()
            matching.forEach { it.put("verifiedAt", now).put("modifiedAt", now) }
            sessionReply(newSession(refId(matching.first().opt("user"))!!, requireInstallation(req)))
        }
        "request_reset" -> {
            if (userpass == null) throw ApiError(404, "Identity Not Found", "No account uses \"$identifier\".")
            resetCodes[identifier] = mail(identifier, "Reset your password")
            ok()
        }
        "reset_challenge" -> {
            val code = d.str("resetCode")
            val challenge = d.str("challenge")
            if (userpass == null || code == null || resetCodes[identifier] != code) {
                throw ApiError(404, "Reset Code Not Found", "The reset code is not valid.")
            }
            if (challenge.isNullOrEmpty()) throw ApiError(400, "Bad Request", "A new challenge is required.")
            resetCodes.remove(identifier)
            challenges[userpass.id] = challenge
            ok()
        }
        "update_challenge" -> {
            val userId = requireUser(req)
            val identity = store.get("identities", segment) ?: userpass ?: throw ApiError(404, "Identity Not Found", "No identity $segment.")
            if (refId(identity.opt("user")) != userId) throw ApiError(403, "Forbidden", "Not your identity.")
            val target = identitiesOf(userId).firstOrNull { it.str("identityType") == "userpass" }
                ?: throw ApiError(404, "Identity Not Found", "This account has no password.")
            if (challenges[target.id] != d.str("currentChallenge")) {
                throw ApiError(422, "Invalid Current Challenge", "The current challenge is not correct.")
            }
            challenges[target.id] = d.str("newChallenge")?.takeIf { it.isNotEmpty() }
                ?: throw ApiError(400, "Bad Request", "A new challenge is required.")
            ok()
        }
        else -> throw ApiError(404, "Not Found", "No command $name on identities.")
    }
}

/** PUT identities/<id>: a new identifier (e.g. a new e-mail); nothing else is member-settable. */
private fun StandInServer.updateIdentity(req: StandInServer.Req, id: String): StandInServer.Reply {
    val identity = store.get("identities", id) ?: throw ApiError(404, "Not Found", "No identities/$id.")
    if (req.userId == null || refId(identity.opt("user")) != req.userId) throw ApiError(403, "Forbidden", "Only the owner may change identities/$id.")
    val identifier = req.data().str("identifier")?.lowercase()
    if (identifier != null && identifier != identity.str("identifier")) {
        if (store.all("identities").any { it.id != id && it.str("identityType") == identity.str("identityType") && it.str("identifier") == identifier }) {
            throw ApiError(409, "Identifier Taken", "The identifier \"$identifier\" has been taken.")
        }
        identity.put("identifier", identifier)
    }
    identity.put("modifiedAt", Dates.now())
    return doc(view(identity))
}

private fun StandInServer.mailVerificationCode(identifier: String) {
    verificationCodes[identifier] = mail(identifier, "Your verification code")
}

/** Makes a six-digit code, "mails" it (outbox and log) and returns it. */
private fun StandInServer.mail(to: String, subject: String): String {
    val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
    mails += StandInServer.Mail(to.lowercase(), subject, code)
    log("mail to $to: $subject: $code")
    return code
}
