/*
 * Holds the process-wide client state in one shared instance created by begin: the current
 * installation, user and session, an in-memory object cache backed by two SharedPreferences
 * stores, and the loaded factories and settings. The installation, user and session setters
 * release a replaced object and persist the new one, storing its id under a UniverseKey in the
 * secure store. restoreUserSession rebuilds that state at launch and calls itself again after each
 * network step until an installation, user and session all exist. Login, sign-up and logout go
 * through the API client and end in processSessionResponse or clearUserSession. A Timer extends or
 * renews the session before it expires.
 */
package com.melvonix.firmament.universe

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiClientProtocol
import com.melvonix.firmament.apiclient.UrlQueryItem
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.authentication.OMCurrentUserDecorator
import com.melvonix.firmament.authentication.OMCurrentUserProtocol
import com.melvonix.firmament.crud.Filter
import com.melvonix.firmament.crud.FilterOperator
import com.melvonix.firmament.crud.OMFactory
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.identity.command.extend
import com.melvonix.firmament.identity.command.renew
import com.melvonix.firmament.installation.Installation
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.setting.Setting
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Instances are only created through shared(). The init check makes construction fail with
 * OMUniverseGenesisException until begin has stored a non-empty application key.
 */
class OMUniverse private constructor() {

    init {
        if (APPLICATION_KEY.isEmpty()) {
            throw OMUniverseGenesisException
        }
    }

    val applicationKey: String
        get() = APPLICATION_KEY

    /**
     * Set by begin to the application context. The lazy preference stores read it on first use, so
     * reaching persistence before begin throws an uninitialized-property error.
     */
    lateinit var context: Context
    var delegate: OMUniverseDelegate? = null
        private set

    enum class Environment {
        LOCAL_ONLY, DEVELOPMENT, TEST, STAGING, PRODUCTION
    }

    /**
     * Replacing the installation with one of a different id drops the old one from cache and
     * persistence and removes its secure key. Any non-null value is cached, persisted and its id
     * stored under INSTALLATION. Assigning an object with the same id only re-persists it.
     */
    var installation: Installation? = null
        private set(value) {
            val oldInstallation = field
            if (oldInstallation != null && oldInstallation.id != value?.id) {
                release(oldInstallation, true)
                removeSecurePersisted(UniverseKey.INSTALLATION)
            }
            if (value != null) {
                this.touch(value, true)
                securePersist(UniverseKey.INSTALLATION, value)
            }
            field = value
        }

    /**
     * Built fresh on each read. It is null unless both a user and a session are set, so a user
     * without a session is not reported as current.
     */
    val currentUser: OMCurrentUserProtocol?
        get() {
            val user = this.user
            val session = this.session

            return if (user != null && session != null) {
                OMCurrentUserDecorator(user, session)
            } else {
                null
            }
        }

    /**
     * Follows the same release-and-persist rules as installation, under the CURRENT_USER key.
     * Assigning null clears both the cached object and its secure key.
     */
    internal var user: User? = null
        private set(value) {
            val oldUser = field
            if (oldUser != null && oldUser.id != value?.id) {
                release(oldUser, true)
                removeSecurePersisted(UniverseKey.CURRENT_USER)
            }
            if (value != null) {
                this.touch(value, true)
                securePersist(UniverseKey.CURRENT_USER, value)
            }
            field = value
        }

    /**
     * Same rules as user, under the SESSION key. A renewed session with a different id causes the
     * previous session object to be released and unpersisted.
     */
    internal var session: Session? = null
        private set(value) {
            val oldSession = field
            if (oldSession != null && oldSession.id != value?.id) {
                release(oldSession, true)
                removeSecurePersisted(UniverseKey.SESSION)
            }
            if (value != null) {
                this.touch(value, true)
                securePersist(UniverseKey.SESSION, value)
            }
            field = value
        }

    /**
     * True only while a renew or extend request started here is in flight. Each command callback
     * resets it.
     */
    internal var isExtendingOrRenewingSession: Boolean = false
    var environment: Environment = Environment.LOCAL_ONLY
        private set
    private var sessionExtensionTimer: Timer? = null
    /**
     * Evaluated once, on first access. If that happens before begin sets the delegate, or before
     * changeEnvironment, the first computed value is kept for the life of the instance.
     */
    val apiClient: OMApiClientProtocol? by lazy {
        delegate?.apiClientForEnvironment(environment)
    }

    /**
     * Android's LruCache counts entries by default, so these hold up to 100,000 parsed objects and
     * 50,000 raw JSON strings, evicting the least recently used.
     */
    private val cache = LruCache<UUID, OMObject>(100_000)
    private val rawCache = LruCache<UUID, String>(50_000)
    /**
     * Maps object UUID strings to full JSON. persistObject writes these entries and
     * restorePersistedObject reads them.
     */
    private val persistenceStore by lazy {
        context.applicationContext.getSharedPreferences("OMUniversePersistence",
            Context.MODE_PRIVATE)
    }
    /**
     * Holds only UniverseKey names mapped to object id strings. The objects themselves live in
     * persistenceStore.
     */
    private val securePersistenceStore by lazy {
        context.applicationContext.getSharedPreferences("OMUniversePersistence.Secure",
            Context.MODE_PRIVATE)
    }

    /**
     * Returns a copy, so callers cannot change the internal list that loadFactories and
     * restoreUserSession replace.
     */
    val factories get() = _factories.toTypedArray()
    internal val _factories = mutableListOf<OMFactory>()
    private val settings get() = _settings.toTypedArray()
    private val _settings = mutableListOf<Setting>()

    enum class UniverseKey {
        CURRENT_USER, SESSION, INSTALLATION
    }

    fun changeEnvironment(environment: Environment) {
        if (environment == this.environment) {
            return
        }

        this.environment = environment
    }

    fun touch(objects: Array<OMObject>, persist: Boolean = false) {
        objects.forEach {
            touch(it, persist)
        }
    }

    /**
     * Putting an object whose id is already cached replaces the earlier instance, so later lookups
     * return the latest copy.
     */
    fun touch(obj: OMObject?, persist: Boolean = false) {
        if (obj != null) {
            cache.put(obj.id, obj)
            if (persist) {
                persistObject(obj)
            }
        }
    }

    inline fun <reified T: OMObject> find(identifier: UUID?): T? {
        return find(identifier, T::class)
    }

    /**
     * Lookup order is the parsed cache, then the raw JSON cache, then the persisted store. A
     * cached object of another class is ignored and the search falls through.
     */
    fun <T: OMObject> find(identifier: UUID?, expectedType: KClass<T>): T? {
        // Returns null when identifier is null or no object of the expected type can be found
        if (identifier == null) { return null }
        val objectFromCache = cache.get(identifier)
        if (objectFromCache != null && expectedType.isInstance(objectFromCache)) {
            return objectFromCache as T
        }

        // A raw entry that parses to null falls through to the persisted store. A parse failure
        // instead ends the lookup with null without checking persistence.
        val rawData = rawData(identifier)
        if (rawData != null) {
            try {
                val parsedObject = processRaw(rawData, expectedType)
                if (parsedObject != null) {
                    shared().touch(parsedObject, false)
                    return parsedObject
                }
            } catch (e: DeserializationException) {
                return null
            } catch (e: Exception) {
                // Wrapped JSON or deserialization failures also count as a miss. Any other
                // exception propagates to the caller.
                if (e.cause is DeserializationException || e.cause is JSONException) {
                    return null
                }

                throw e
            }
        }

        return restorePersistedObject(identifier, expectedType)
    }

    /**
     * Without removePersistence the object stays in persistenceStore, so find can restore it
     * later. Secure keys are never touched here.
     */
    fun release(obj: OMObject?, removePersistence: Boolean = false) {
        if (obj != null) {
            cache.remove(obj.id)
            if (removePersistence) {
                removePersistedObject(obj)
            }
        }
    }

    /**
     * Storing fresh raw JSON and evicting the parsed copy makes the next find re-parse this JSON.
     * Otherwise the cache check in find would keep returning the older object.
     */
    fun cacheRaw(uuid: UUID, jsonObject: JSONObject) {
        rawCache.put(uuid, jsonObject.toString())

        if (!securePersistenceStore.contains(uuid.toString()) || persistenceStore.contains(uuid.toString())) {
            // Only objects kept solely in the secure store stay in the LRU cache
            cache.remove(uuid)
        }
    }

    internal fun rawData(uuid: UUID?): String? {
        if (uuid != null) {
            return rawCache.get(uuid)
        }
        return null
    }

    fun <T : OMObject> processRaw(rawJson: String, expectedType: KClass<T>): T? {
        return OMObject.parse(JSONObject(rawJson), expectedType)
    }

    /**
     * commit writes synchronously on the calling thread, unlike apply.
     */
    private fun persistObject(obj: OMObject?) {
        if (obj != null) {
            val jsonString = obj.toJson().toString()
            persistenceStore.edit().putString(obj.id.toString(), jsonString).commit()
        }
    }

    /**
     * Parse or deserialization failures are swallowed and give null. The restored object is not
     * added to the in-memory cache.
     */
    fun <T: OMObject> restorePersistedObject(identifier: UUID, expectedType: KClass<T>): T? {
        val jsonString = persistenceStore.getString(identifier.toString(), "")
        var restoredObject: T? = null
        if (jsonString != null) {
            try {
                restoredObject = OMObject.parse(JSONObject(jsonString), expectedType)
            } catch (e: JSONException) {

            } catch (e: DeserializationException) {

            }
        }

        return restoredObject
    }

    fun removePersistedObject(obj: OMObject) {
        persistenceStore.edit().remove(obj.id.toString()).commit()
    }

    /**
     * Every key in persistenceStore is parsed as a UUID, so a non-UUID key makes UUID.fromString
     * throw. An object whose id also appears as a value in the secure store is found once per
     * store and can therefore appear twice in the list.
     */
    fun <T: OMObject> restoreAllPersistedOfType(objectType: KClass<T>): List<T> {
        val objs = mutableListOf<T>()
        for (entry in persistenceStore.all.entries) {
            val id = UUID.fromString(entry.key)
            val obj = find(id, objectType)

            if (obj != null) {
                objs.add(obj)
            }
        }

        for (entry: Map.Entry<String, Any?> in securePersistenceStore.all.entries) {
            val objectId = entry.value as? String
            if (objectId != null) {
                val obj = find(UUID.fromString(objectId), objectType)

                if (obj != null) {
                    objs.add(obj)
                }
            }
        }

        return objs
    }

    /**
     * Only the id is stored. The object must also be persisted through touch with persist set for
     * find to rebuild it after a restart.
     */
    fun securePersist(key: UniverseKey, obj: OMObjectProtocol?) {
        if (obj != null) {
            securePersistenceStore.edit().putString(key.name, obj.id.toString()).commit()
        }
    }

    /**
     * Returns null when the key is absent or its stored value is not a valid UUID.
     */
    fun securePersistedUUID(key: UniverseKey): UUID? {
        val uuidStr = securePersistenceStore.getString(key.name, null)
        if (uuidStr != null) {
            try {
                return UUID.fromString(uuidStr)
            } catch (e: IllegalArgumentException) {
                return null
            }
        }
        return null
    }

    fun removeSecurePersisted(key: UniverseKey) {
        securePersistenceStore.edit().remove(key.name).commit()
    }

    /**
     * The completion runs once restoring ends, either directly or through internalCompletion,
     * which also starts loading settings and factories. Failures of those two loads are not passed
     * to the completion.
     */
    fun restoreUserSession(completion: ((Exception?) -> Unit)?) {
        // Each call adds another lifecycle observer. On every return to the foreground it extends
        // or renews the session and, on success, saves the installation's launch date and
        // language. On going to the background it cancels the extension timer.
        val internalCompletion: (Exception?) -> Unit = { e: Exception? ->
            val processLifecycleOwner = ProcessLifecycleOwner.get()
            processLifecycleOwner.lifecycle.addObserver(object: LifecycleObserver {

                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                private fun applicationDidMoveToForeground() {
                    Log.d(LOG_TAG, "applicationDidMoveToForegound: schedule session renewal")
                    val installation = this@OMUniverse.installation
                    if (installation != null) {
                        extendOrRenewSession { error ->
                            if (error == null) {
                                installation.lastLaunchedAt = Date()
                                installation.language = Locale.getDefault().language
                                shared().touch(installation)
                                installation.save()
                            }
                        }
                    }

                }

                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                private fun applicationDidMoveToBackground() {
                    Log.d(LOG_TAG, "applicationDidMoveToBackground: stop auto session renewal")
                    clearSessionExtensionTimer()
                }
            })

            if (_factories.isEmpty()) {
                _factories.addAll(restoreAllPersistedOfType(OMFactory::class))
            }

            loadSettings(null)
            loadFactories(null)

            completion?.let { it(e) }
        }

        // A missing secure key passes null to find, which then returns null and selects one of the
        // branches below.
        val installation = find(securePersistedUUID(UniverseKey.INSTALLATION), Installation::class)
        val session = find(securePersistedUUID(UniverseKey.SESSION), Session::class)
        val user = find(securePersistedUUID(UniverseKey.CURRENT_USER), User::class)

        // If any of these objects are null the app is either used for the first time or the
        // user has logged out, so a new installation and a new (anonymous) session are created.
        if (installation != null && user != null && session != null) {
            // This happens for each app startup and users who already have an account
            this.installation = installation
            this.user = user
            this.session = session

            val hasExpired = session.hasExpired
            val isRenewable = session.isRenewable

            // An expired session that cannot be renewed is discarded. The recursive call then
            // reaches the anonymous-user branch because user and session are now null.
            if (hasExpired && !isRenewable) {
                clearUserSession()
                restoreUserSession(completion)
            } else {
                // With no timer yet and a renewable session, the session is renewed first and
                // restoring restarts. On success scheduleSessionExtension sets the timer, so the
                // second pass takes the else branch instead of renewing again. On failure the
                // session is cleared and restoring starts over.
                if (sessionExtensionTimer == null && isRenewable) {
                    this.isExtendingOrRenewingSession = true
                    session.renew { renewedSession, _, exception ->
                        this.isExtendingOrRenewingSession = false

                        if (exception == null && renewedSession != null) {
                            Log.d(LOG_TAG, "Renewed session ${session.id} (new id = ${renewedSession.id}, new expiry date = ${renewedSession.tokenExpireAt})")
                            this.session = renewedSession
                            scheduleSessionExtension()
                            restoreUserSession(completion)
                        } else {
                            clearUserSession()
                            restoreUserSession(completion)
                        }
                    }
                } else {
                    // Groups are reloaded before the completion fires. The launch date and
                    // language set next are not saved here; they are saved when
                    // updateFirebaseToken saves the installation after obtaining a token.
                    reloadUserGroups(internalCompletion)

                    this.installation?.lastLaunchedAt = Date()
                    this.installation?.language = Locale.getDefault().language
                    updateFirebaseToken()
                }
            }
        } else if (installation == null) {
            // Create a new Installation then carry on to creating a new session
            val localInstallation = Installation()
            // The new installation is cached but not persisted until the save succeeds and the
            // property setter persists it.
            touch(localInstallation, false)

            // On success the setter persists the installation and its secure key. The recursive
            // call therefore finds it and proceeds to the anonymous-user branch.
            localInstallation.save { savedObject, error ->
                if (error != null) {
                    release(this.installation, true)
                    internalCompletion(error)
                } else {
                    // Assign the registered installation as the current installation
                    this.installation = localInstallation

                    // Continue restoring or creating user session
                    restoreUserSession(completion)
                }
            }
        } else {
            // The installation exists but the user or session is missing. A new anonymous user is
            // posted, and the response is expected to contain a session for it.
            this.installation = installation
            val anonymousUser = User()
            touch(anonymousUser, false)
            shared().apiClient?.send(RequestMethod.POST, ClientPath(User.path),
                anonymousUser.toJson()) { response, exception ->
                val invalidInstallationError = exception?.jsonApiErrors?.firstOrNull { e ->
                    e.title == "Invalid Installation"
                }

                // The server rejected the installation. Clearing it removes its persisted copy and
                // secure key, so the recursive call creates and registers a new installation
                // first.
                if (invalidInstallationError != null) {
                    this.installation = null
                    release(anonymousUser, false)
                    restoreUserSession(completion)
                } else if (exception == null && response != null) {
                    try {
                        // A response without a session completes with the null exception, leaving
                        // user and session unset.
                        val session = this.apiClient?.objectsFromResponse(Session::class, response)?.firstOrNull()
                        if (session != null) {
                            processSessionResponse(session, internalCompletion)
                        } else {
                            internalCompletion(exception)
                        }
                    } catch (e: DeserializationException) {
                        internalCompletion(e)
                    }

                    updateFirebaseToken()
                } else {
                    release(anonymousUser, false)
                    internalCompletion(exception ?: Exception("Unknown error"))
                }
            }
        }
    }

    /**
     * Only the installation and user ids are saved. onRestoreInstanceState reads them back, and
     * restoreUserSession recovers the session from the secure store.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val installationId = installation?.id
        if (installationId != null) {
            outState.putString("installation", installationId.toString())
        } else {
            outState.remove("installation")
        }

        val userId = user?.id
        if (userId != null) {
            outState.putString("user", userId.toString())
        } else {
            outState.remove("user")
        }
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        val installationId = savedInstanceState.getString("installation", null)
        if (installationId != null) {
            // UUID.fromString throws on a malformed id. A find miss assigns null, which clears the
            // current installation and its secure key.
            installation = find(UUID.fromString(installationId), Installation::class)
        }

        val userId = savedInstanceState.getString("user", null)
        if (userId != null) {
            user = find(UUID.fromString(userId), User::class)
        }

        restoreUserSession(null)
    }

    /**
     * Called with the session returned by login, sign-up or anonymous-user creation. It makes that
     * session and its user current, persists the user's identities and restarts the extension
     * timer.
     */
    internal fun processSessionResponse(session: Session, completion: ((Exception?) -> Unit)? = null) {
        session.isInserted = true
        this.session = session
        securePersist(UniverseKey.CURRENT_USER, session.user)

        // When the response's user is the current user, its old identities are released first. The
        // user setter then drops the old cached and persisted copy, so the assignment below
        // persists the copy from the response in its place.
        if (user?.id == session.user.id) {
            user?.identities?.mapNotNull {
                it.actualObject
            }?.forEach {
                release(it, true)
            }
            release(user, false)
            this.user = null
        }

        // If actualObject is null, user ends up null and currentUser returns null.
        val user = session.user.actualObject
        user?.isInserted = true
        this.user = user
        this.user?.identities?.forEach {
            touch(it.actualObject, true)
        }
        // The timer must be cleared first because scheduleSessionExtension does nothing while a
        // timer exists.
        clearSessionExtensionTimer()
        scheduleSessionExtension()

        completion?.let { it(null) }
    }

    /**
     * Identities and profiles are removed from cache and persistence before the setters release
     * the user and session and remove their secure keys. The installation is kept.
     */
    internal fun clearUserSession() {
        user?.identities?.forEach {
            release(it.actualObject, true)
        }
        user?.profiles?.forEach {
            release(it.actualObject, true)
        }
        user = null
        session = null
        clearSessionExtensionTimer()
    }

    /**
     * An authenticated user is signed out first, so the identities attach to the fresh anonymous
     * user made by restoreUserSession. With no user at all the call fails with Not Supported.
     * Otherwise the identities go to the current user.
     */
    fun signUp(identities: Array<Identity>, completion: ((Exception?) -> Unit)? = null) {
        if (currentUser?.isAuthenticated == true) {
            clearUserSession()

            restoreUserSession { error ->
                val user = this.user
                if (error == null && user != null) {
                    addIdentities(identities, user, completion)
                } else {
                    completion?.let { it(error) }
                }
            }
        } else if (user == null) {
            completion?.let {
                it(Exception("Not Supported"))
            }
        } else {
            user?.let {
                addIdentities(identities, it, completion)
            }
        }
    }

    /**
     * Identities are linked to the user in memory before the request. On failure they are removed
     * again by id and the user is reassigned, which re-persists it.
     */
    fun addIdentities(identities: Array<Identity>, user: User, completion: ((Exception?) -> Unit)? = null) {
        val jsonArray = JSONArray()

        user.identities = user.identities ?: mutableListOf()

        for (identity in identities) {
            user.identities?.add(OMReference(identity))
            identity.user = OMReference(user)
            jsonArray.put(identity.toJson())
        }

        shared().apiClient?.send(RequestMethod.POST, ClientPath(Identity.path, arrayOf(UrlQueryItem("session", "true"))),
            jsonArray, { jsonObject, e ->
                if (e != null || jsonObject == null) {
                    // An Identifier Taken error from the server becomes AuthIdentifierTaken and
                    // any other error passes through. A null exception with no response becomes
                    // Unknown error.
                    val error = if (e?.jsonApiErrors?.firstOrNull { it.title == "Identifier Taken" } != null) {
                        val errorMessage = e.message ?: "Identifier has been taken."
                        OMUniverseError.AuthIdentifierTaken(errorMessage)
                    } else {
                        e
                    }

                    user.identities?.removeAll { userIdentity ->
                        identities.any { identity ->
                            identity.id == userIdentity.id
                        }
                    }

                    this.user = user

                    completion?.let { it(error ?: Exception("Unknown error")) }
                } else {
                    try {
                        val newIdentities = this.apiClient?.objectsFromResponse(Identity::class, jsonObject)
                        val session = this.apiClient?.objectsFromResponse(Session::class, jsonObject)?.firstOrNull()
                        // When the response carries a session, the user becomes current through
                        // processSessionResponse. Otherwise the user and the returned identities
                        // are only persisted, and the completion gets the null error.
                        if (session != null) {
                            processSessionResponse(session, completion)
                        } else {
                            touch(user, true)
                            newIdentities?.forEach {
                                touch(it, true)
                            }
                            completion?.let { it(e) }
                        }
                    } catch (e: DeserializationException) {
                        completion?.let { it(e) }
                    }
                }
            })
    }

    /**
     * Posts the identity to the session path and makes a returned session current. Known server
     * errors map to OMUniverseError types, checked in the order below, and the first match is
     * used.
     */
    fun login(identity: Identity, completion: ((Exception?) -> Unit)? = null) {
        shared().apiClient?.send(RequestMethod.POST, ClientPath(Session.path),
            identity.toJson(), { response, error ->
                if (error == null && response != null) {
                    try {
                        val session = this.apiClient?.objectsFromResponse(Session::class, response)?.firstOrNull()
                        if (session != null) {
                            processSessionResponse(session, completion)
                        } else {
                            // With a response but no session, the completion receives null and no
                            // session is set.
                            completion?.let { it(error) }
                        }
                    } catch (e: DeserializationException) {
                        completion?.let { it(e) }
                    }
                } else if (error != null) {
                    // Example: an error listing both the Unverified Identity and Account Suspended
                    // titles yields AuthUnverifiedIdentity, because that check runs first.
                    if (error.jsonApiErrors.firstOrNull { e -> e.title == "Unverified Identity" } != null) {
                        val errorMessage = error.message ?: "Unverified Identity"
                        completion?.let { it(OMUniverseError.AuthUnverifiedIdentity(errorMessage)) }
                    } else if (error.jsonApiErrors.firstOrNull { e ->
                            e.message?.contains("Invalid identifier and/or challenge.") == true
                    } != null) {
                        val errorMessage = error.message ?: "Invalid identifier and/or challenge."
                        completion?.let { it(OMUniverseError.AuthInvalidIdentifierOrChallenge(errorMessage)) }
                    } else if (error.jsonApiErrors.firstOrNull { e -> e.title == "Account Suspended" } != null) {
                        val errorMessage = error.message ?: "Account Suspended"
                        completion?.let { it(OMUniverseError.AuthAccountSuspended(errorMessage)) }
                    } else {
                        completion?.let { it(error) }
                    }
                } else {
                    completion?.let { it(Exception("Unknown error")) }
                }
            })
    }

    /**
     * The server result of the delete is ignored. Local state is cleared either way, and
     * restoreUserSession, still holding the installation, creates a new anonymous user.
     */
    fun logout(completion: ((Exception?) -> Unit)? = null) {
        val sessionId = this.session?.id

        if (sessionId == null) {
            clearUserSession()
            restoreUserSession(completion)
        } else {
            shared().apiClient?.send(RequestMethod.DELETE, ClientPath(Session.path + "/" + sessionId)) { _, _ ->
                clearUserSession()
                restoreUserSession(completion)
            }
        }
    }

    internal fun clearSessionExtensionTimer() {
        sessionExtensionTimer?.cancel()
        sessionExtensionTimer = null
    }

    /**
     * Only renewable sessions are handled; otherwise the completion gets null right away. An
     * expired session is renewed and a live one extended. Either success replaces the session and
     * reschedules the timer.
     */
    internal fun extendOrRenewSession(completion: ((Exception?) -> Unit)? = null) {
        val session = this.session

        if (session != null && session.isRenewable) {
            this.isExtendingOrRenewingSession = true
            // The timer is cleared before rescheduling so scheduleSessionExtension is not blocked
            // by a stale timer. On failure no new timer is set.
            val sessionCommandCompletion = { newSession: Session?, _: JSONObject?, e: Exception? ->
                this.isExtendingOrRenewingSession = false
                clearSessionExtensionTimer()
                if (newSession != null && e == null) {
                    this.session = newSession
                    scheduleSessionExtension()
                }

                completion?.let { it(e) }
            }

            if (session.hasExpired) {
                session.renew({ newSession, _, e ->
                    sessionCommandCompletion(newSession, null, e)
                    if (newSession != null && e == null) {
                        Log.d(LOG_TAG, "Renewed session ${session.id} (new id = ${newSession.id}, new expiry date = ${newSession.tokenExpireAt})")
                    }
                })
            } else {
                session.extend({ newSession, _, e ->
                    sessionCommandCompletion(newSession, null, e)
                    if (newSession != null && e == null) {
                        Log.d(LOG_TAG, "Extended session ${session.id} (new expiry date = ${newSession.tokenExpireAt})")
                    }
                })
            }
        } else {
            completion?.let { it(null) }
        }
    }

    /**
     * Schedules nothing when there is no session, when the session is expired and not renewable,
     * or when a timer already exists.
     */
    internal fun scheduleSessionExtension() {
        val session = this.session
        if (session != null && !(session.hasExpired && !session.isRenewable) && sessionExtensionTimer == null) {
            val task = object : TimerTask() {
                override fun run() {
                    // Clearing first lets the success callback of extendOrRenewSession schedule
                    // the next timer. The task runs on the Timer's own background thread.
                    clearSessionExtensionTimer()
                    extendOrRenewSession()
                }
            }

            val timer = Timer()

            // java.util.Timer runs a task whose Date has already passed at once, so an overdue
            // session is extended or renewed immediately.
            timer.schedule(task, session.shouldExtendAt)
            sessionExtensionTimer = timer
        }
    }

    /**
     * With no user the completion gets null at once. Groups and profiles are loaded, but only
     * groups are copied onto the current user object. Each group and the user are then persisted,
     * and the user's secure key is rewritten.
     */
    fun reloadUserGroups(completion: ((Exception?) -> Unit)? = null) {
        val user = this.user
        if (user == null) {
            completion?.let { it(null) }
            return
        }
        val userRef = OMReference(user)
        userRef.load(arrayOf(User::groups, User::profiles)) { loadedUser, e ->
            if (e == null && loadedUser != null) {
                user.groups = loadedUser.groups
                loadedUser.groups?.forEach {
                    val group = it.actualObject
                    if (group != null) {
                        shared().touch(group, true)
                    }
                }

                touch(user, true)
                securePersist(UniverseKey.CURRENT_USER, user)
            }
            completion?.let { it(e) }
        }
    }

    /**
     * The factory list is replaced only on success. On error the previous list, which may have
     * come from persistence, stays.
     */
    private fun loadFactories(completion: ((Exception?) -> Unit)? = null) {
        val query = OMQuery(OMFactory::class)
        query.execute { e ->
            if (e == null) {
                query.resultObjects.forEach {
                    touch(it, true)
                }

                _factories.clear()
                _factories.addAll(query.resultObjects)
            }

            completion?.let { it(e) }
        }
    }

    /**
     * Requests settings filtered on platform Android and on a null platform. As with factories,
     * the list is replaced only when the query succeeds.
     */
    fun loadSettings(completion: ((Exception?) -> Unit)? = null) {
        val query = OMQuery(Setting::class).filter(Filter(Setting::platform, FilterOperator.Equals("Android")),
            Filter(Setting::platform, FilterOperator.IsNull))
        query.execute { e ->
            if (e == null) {
                query.resultObjects.forEach { setting ->
                    touch(setting, true)
                }

                _settings.clear()
                _settings.addAll(query.resultObjects)
            }

            completion?.let { it(e) }
        }
    }

    /**
     * A setting with no environment matches any argument; otherwise the environments must be
     * equal. Example: with environment null only settings with a null environment match, and with
     * staging those with null or staging.
     */
    fun settingsWithKey(key: String, environment: String? = null): Array<Setting> {
        return settings.filter {
            (it.key == key) && (it.environment == null || it.environment == environment)
        }.toTypedArray()
    }

    /**
     * Runs asynchronously. When a token arrives it is stored on the installation, persisted
     * locally and saved to the server, and a save failure is only logged.
     */
    private fun updateFirebaseToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(LOG_TAG, "FirebaseInstanceId getInstanceId() failed", task.exception)
                return@OnCompleteListener
            }

            val result = task.result
            val token = result?.token
            if (token != null) {
                this.installation?.pushToken = token
                touch(this.installation, true)
                this.installation?.save { savedObject, error ->
                    if (error != null) {
                        Log.d(LOG_TAG, "Failed to save Installation.")
                    }
                }
            }
        })
    }

    companion object {
        /**
         * Volatile together with the synchronized block in shared gives double-checked creation of
         * a single instance.
         */
        @Volatile
        private var SHARED: OMUniverse? = null

        val ACTION_SESSION_BLACKLISTED = "com.melvonix.firmament.universe.OMUniverse.actions.sessionBlacklisted"
        internal val LOG_TAG = "Firmament.OMUniverse"

        private var APPLICATION_KEY: String = ""

        /**
         * The key must be stored before shared() is called because the constructor rejects an
         * empty key. The stored context is the application context.
         */
        fun begin(context: Context, applicationKey: String, delegate: OMUniverseDelegate? = null) {
            APPLICATION_KEY = applicationKey

            val universe = shared()
            universe.context = context.applicationContext
            shared().delegate = delegate
        }

        fun shared(): OMUniverse {
            return SHARED ?: synchronized(this) {
                SHARED ?: OMUniverse().also { SHARED = it }
            }
        }
    }

}
