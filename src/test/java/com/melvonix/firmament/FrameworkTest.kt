/*
 * Tests the firmament framework under Robolectric against a local HTTP server. It covers JSON:API
 * flattening and caching, session expiry from tokens, permission digits, filter query strings and
 * their local checks, paged queries, error delivery, failed uploads and adapter row mapping. Each
 * test starts a fresh server on a free port. Its handler records every request and answers with
 * whatever reply the test has set. setUp points the framework at that server's /api base before
 * each test, so tests steer the server through reply and check it through requests.
 */
package com.melvonix.firmament

import android.util.Base64
import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.flattenJson
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.crud.Filter
import com.melvonix.firmament.crud.FilterOperator
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.SortDirection
import com.melvonix.firmament.crud.equalsTo
import com.melvonix.firmament.crud.like
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.permissions.permissions
import com.melvonix.firmament.serialization.getIso8601Format
import com.melvonix.firmament.setting.Setting
import com.melvonix.firmament.view.ModelSummaryViewHolder
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.CompositeDataAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.ItemViewConfigurator
import com.melvonix.firmament.universe.OMUniverse
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.UUID
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FrameworkTest {
    private lateinit var server: HttpServer
    /**
     * One entry per request: method, decoded path and query, then the application key header. A
     * request without that header is recorded ending in "null".
     */
    private val requests = mutableListOf<String>()
    /**
     * Status and body sent for every request. The default is 200 with an empty JSON object.
     */
    private var reply: Pair<Int, String> = 200 to "{}"

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port, read back through server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Raw path and raw query are joined with '?', so a request with no query is recorded with
        // a "?null" suffix.
        server.createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${URLDecoder.decode(exchange.requestURI.rawPath + "?" + exchange.requestURI.rawQuery, "UTF-8")} " +
                exchange.requestHeaders.getFirst("X-Harbour-Application-Key"))
            val body = reply.second.toByteArray()
            // An empty body is sent with length -1, which HttpServer treats as no response body.
            // The 500 upload test uses this.
            exchange.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The /api suffix reappears at the start of every recorded path asserted below.
        FrameworkTestSupport.beginUniverse("http://127.0.0.1:${server.address.port}/api")
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Every resource gets createdAt set to now and permissions 755, which the permission and date
     * filter tests use.
     */
    private fun resource(type: String, id: UUID, attributes: JSONObject, relationships: JSONObject = JSONObject()) = JSONObject()
        .put("id", id.toString()).put("type", type)
        .put("attributes", attributes.put("createdAt", Date().getIso8601Format()).put("permissions", 755))
        .put("relationships", relationships)

    /**
     * Three dot-separated parts whose middle is URL-safe Base64 of {"exp": now in seconds +
     * expiresInSeconds}. A negative argument gives a past expiry: -60 means one minute ago.
     */
    private fun token(expiresInSeconds: Long) = "a." + Base64.encodeToString(
        JSONObject().put("exp", System.currentTimeMillis() / 1000 + expiresInSeconds).toString().toByteArray(),
        Base64.URL_SAFE or Base64.NO_WRAP) + ".c"

    /**
     * Token and refresh token expiries are set separately. Only the user id of the user and
     * installation relationships can be chosen.
     */
    private fun sessionJson(tokenSeconds: Long, refreshSeconds: Long, userId: UUID = UUID.randomUUID()) =
        resource("session", UUID.randomUUID(), JSONObject().put("token", token(tokenSeconds)).put("refreshToken", token(refreshSeconds)),
            JSONObject().put("user", JSONObject().put("data", JSONObject().put("id", userId.toString()).put("type", "user")))
                .put("installation", JSONObject().put("data", JSONObject().put("id", UUID.randomUUID().toString()).put("type", "installation"))))

    @Test
    fun jsonApiResponseIsFlattenedAndItsIncludedResourcesCached() {
        val userId = UUID.randomUUID()
        val response = JSONObject().put("data", sessionJson(3600, 7200, userId))
            .put("included", JSONArray().put(resource("user", userId, JSONObject().put("status", "active").put("title", "Ann"))))

        // single() fails the test unless exactly one Session comes back.
        val session = OMUniverse.shared().apiClient!!.objectsFromResponse(Session::class, response).single()

        assertEquals(userId, session.user.id)
        assertEquals("Ann", session.user.actualObject?.title)
        // The user is looked up by id in the universe, so this checks that the included resource
        // was cached and not only linked.
        assertEquals(User.Status.ACTIVE, OMUniverse.shared().find(userId, User::class)?.status)
    }

    @Test
    fun sessionExpiryAndRenewabilityComeFromTheTokens() {
        // Both tokens valid, then token expired a minute ago with refresh still valid, then both
        // expired.
        val live = Session(flattenJsonOf(sessionJson(3600, 7200)))
        val expiredButRenewable = Session(flattenJsonOf(sessionJson(-60, 7200)))
        val dead = Session(flattenJsonOf(sessionJson(-60, -30)))

        assertFalse(live.hasExpired)
        assertTrue(live.isRenewable)
        assertTrue(expiredButRenewable.hasExpired)
        assertTrue(expiredButRenewable.isRenewable)
        assertFalse(dead.isRenewable)
    }

    private fun flattenJsonOf(resource: JSONObject): JSONObject = OMUniverse.shared().apiClient!!.flattenJson(resource)

    @Test
    fun permissionsFollowTheRoleDigit() {
        // Each role reads its own octal digit, highest bit first. Owner 7 sets all three flags,
        // group 5 sets the first and third, and others 4 sets only the first.
        assertEquals(Permissions(true, true, true), Permissions.forRole(Permissions.Role.OWNER, 755))
        assertEquals(Permissions(true, false, true), Permissions.forRole(Permissions.Role.GROUP, 755))
        assertEquals(Permissions(true, false, false), Permissions.forRole(Permissions.Role.OTHERS, 754))

        // The setting carries permissions 755 and an owner id. The expected result for no user
        // matches the last digit, 5: readable but not writable.
        val setting = Setting(flattenJsonOf(resource("setting", UUID.randomUUID(), JSONObject().put("key", "k").put("ownerUuid", UUID.randomUUID().toString()))))
        assertFalse("a stranger may not write another's object", setting.permissions(user = null).canWrite)
        assertTrue(setting.permissions(user = null).canRead)
    }

    @Test
    fun filtersGiveServerTermsAndTheSameLocalCheck() {
        val android = Setting(flattenJsonOf(resource("setting", UUID.randomUUID(), JSONObject().put("key", "terms_url").put("platform", "Android"))))
        val anyPlatform = Setting(flattenJsonOf(resource("setting", UUID.randomUUID(), JSONObject().put("key", "support_email"))))

        val equals = Filter(Setting::platform, FilterOperator.Equals("Android"))
        val isNull = Filter(Setting::platform, FilterOperator.IsNull)
        val like = Setting::key.like("%_url")
        val key = Setting::key.equalsTo("terms_url")
        // The bound is one minute after now, so a resource created during the test falls before
        // it.
        val before = Filter(Setting::createdAt, FilterOperator.LessThan(Date(System.currentTimeMillis() + 60_000), false))

        // Each filter is checked both as the server query string and as the local predicate from
        // getFilterFunction.
        assertEquals("platform = 'Android'", equals.getQuery())
        assertEquals("platform IS NULL", isNull.getQuery())
        assertEquals("key LIKE '%_url'", like.getQuery())
        assertEquals("key = 'terms_url'", key.getQuery())
        assertTrue(equals.getFilterFunction()(android))
        assertFalse(equals.getFilterFunction()(anyPlatform))
        // anyPlatform has no platform attribute, so IsNull matches it and Equals does not.
        assertTrue(isNull.getFilterFunction()(anyPlatform))
        // In LIKE, % and _ are wildcards, so '%_url' matches 'terms_url' but not 'support_email'.
        assertTrue(like.getFilterFunction()(android))
        assertFalse(like.getFilterFunction()(anyPlatform))
        assertTrue(before.getFilterFunction()(android))
    }

    @Test
    fun queryAsksForPageSortAndIncludeAndFiltersTheResultsAgain() {
        // The server returns one Android and one iOS setting, ignoring the filter. The local check
        // must drop the iOS row.
        reply = 200 to JSONObject().put("data", JSONArray()
            .put(resource("setting", UUID.randomUUID(), JSONObject().put("key", "a").put("platform", "Android")))
            .put(resource("setting", UUID.randomUUID(), JSONObject().put("key", "b").put("platform", "iOS")))).toString()
        var done = false

        val query = OMQuery(Setting::class).limit(20)
            .filter(Filter(Setting::platform, FilterOperator.Equals("Android")), Filter(Setting::platform, FilterOperator.IsNull))
            .sort(SortDirection.Descending(Setting::value))
            .includeNamed(arrayOf("owner", "group"))
            .search("droid")
            .execute { done = true }
        // The completion sets done, and the assertions run only after waitFor sees it.
        FrameworkTestSupport.waitFor { done }

        // The two filters are joined with OR inside double parentheses, Descending prefixes the
        // field with '-', and paging starts at page 0 with size 20. The request ends with the
        // application key header.
        assertEquals("GET /api/settings?page[size]=20&page[number]=0&filter=((platform = 'Android' OR platform IS NULL))" +
            "&sort=-value&search=droid&include=owner,group test-application-key", requests.single())
        // Only "a" remains: the iOS row fails both filters locally even though the server returned
        // it.
        assertEquals(listOf("a"), query.resultObjects.map { it.key })
        assertFalse("a short page ends paging", query.hasNextPage)
    }

    @Test
    fun restClientDeliversServerErrorsOnTheMainLooperWithTitleFallback() {
        // The error has a status and a title but no detail, so the message is expected to fall
        // back to the title.
        reply = 422 to JSONObject().put("errors", JSONArray().put(JSONObject().put("status", 422).put("title", "Identifier Taken"))).toString()
        var error: OMApiError? = null
        // Starts non-null so the assertion proves the callback passed null.
        var response: JSONObject? = JSONObject()

        OMUniverse.shared().apiClient!!.send(RequestMethod.POST, ClientPath("identities"), JSONObject().put("type", "identity")) { json, e ->
            response = json
            error = e
        }
        FrameworkTestSupport.waitFor { error != null }

        assertNull(response)
        assertEquals("Identifier Taken", error!!.jsonApiErrors.single().title)
        assertEquals("Identifier Taken", error!!.message)
        // Uses startsWith because the recorded line also holds the "?null" suffix and the key
        // header.
        assertTrue(requests.single().startsWith("POST /api/identities"))
    }

    @Test
    fun failedUploadsReachTheCompletion() {
        // An anonymous OMFile subclass over a temporary file holding a minimal PDF header.
        val file = object : OMFile(File.createTempFile("vita", ".pdf").apply { writeText("%PDF-1.4") }, "application/pdf") {}
        val errors = mutableListOf<OMApiError?>()
        // Status 500 with an empty body, which the handler sends with no response body.
        reply = 500 to ""

        OMUniverse.shared().apiClient!!.upload(RequestMethod.POST, ClientPath("files"), file, null) { _, e -> errors.add(e) }
        FrameworkTestSupport.waitFor { errors.size == 1 }
        // The second upload runs against a stopped server, so its connection fails.
        server.stop(0)
        OMUniverse.shared().apiClient!!.upload(RequestMethod.POST, ClientPath("files"), file, null) { _, e -> errors.add(e) }
        FrameworkTestSupport.waitFor { errors.size == 2 }

        assertTrue("a status with no body and a refused connection both come back as errors", errors.all { it != null })
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun compositeAndDecoratedAdaptersRouteRowsToTheirSectionsAndChildren() {
        // The unchecked casts give the view holder classes the String type the adapters need.
        val itemViews = ItemViewConfigurator(0, ModelViewHolder::class as KClass<ModelViewHolder<String>>)
        val summaryViews = DecoratorViewConfigurator(0, ModelSummaryViewHolder::class as KClass<ModelSummaryViewHolder<String>>)
        // Rows: header, aa, bb, footer, header, c, footer.
        val decorated = DataAdapterDecorator(ArrayAdapter(arrayOf("aa", "bb", "c"), String::length, itemViews), summaryViews, summaryViews)
        // The composite puts the decorated adapter's seven rows first, then x and y at rows 7 and
        // 8.
        val composite = CompositeDataAdapter(listOf(decorated, ArrayAdapter(arrayOf("x", "y"), null, itemViews)))

        // Row 3 is the first footer and row 6 the second, each mapped back to the items of its own
        // section.
        assertEquals("a footer row gets its section", listOf("aa", "bb"), decorated.section<String>(3).items)
        assertEquals(listOf("c"), decorated.section<String>(6).items)
        // String::length groups "aa" and "bb" (length 2) apart from "c" (length 1). The plain
        // adapter, with no grouping, adds one more section, giving 3 sections of 2, 1 and 2 items.
        assertEquals(3, composite.sectionCount())
        assertEquals(listOf(2, 1, 2), (0 until 3).map { composite.itemCount(it) })
        // 9 is the seven decorated rows plus the two plain rows.
        assertEquals(9, composite.itemCount)
        // Row 5 is c, row 6 is a footer with no model, and row 8 is y, the second plain row.
        assertEquals(listOf("c", null, "y"), listOf(5, 6, 8).map { composite.model<String>(it) })
    }
}
