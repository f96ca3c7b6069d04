/*
 * A reference to a universe object by UUID and type that resolves the object from the shared
 * OMUniverse lazily and can fetch it from the API client. The class-based constructors fix the
 * type class and pick the API path, which actualObject and load both depend on. Equality, hashing
 * and ordering all use only the id.
 */
package com.melvonix.firmament.objectmodel

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.UrlQueryItem
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import java.util.UUID
import org.json.JSONObject

class OMReference<T : OMObject> : OMObjectProtocol, OMObjectProtocol.UniverseSyncSupporting, Comparable<OMReference<T>> {
    override var id: UUID
    override lateinit var objectType: String

    /**
     * Filled only by the actualObject getter; while it stays null, the universe lookup runs again
     * on every access.
     */
    private var _actualObject: T? = null
    val actualObject: T?
        get() {
            if (_actualObject == null) {
                _actualObject = OMUniverse.shared().find(identifier = id, expectedType = objectTypeClass)
            }

            return _actualObject
        }

    override lateinit var path: String
    /**
     * Set only by the constructors taking a class or an object, so actualObject and load need a
     * reference built through one of them; the same holds for path.
     */
    private lateinit var objectTypeClass: KClass<out T>

    private constructor(id: UUID) {
        this.id = id
    }

    constructor(id: UUID, objectType: String) : this(id) {
        this.objectType = objectType
    }

    /**
     * objectType falls back to an empty string when the class has no simple name; path uses the
     * companion's own path, else OMObject.path.
     */
    constructor(id: UUID, objectTypeClass: KClass<out T>) : this(id = id, objectType = objectTypeClass.simpleName ?: "") {
        // Types whose companion supports syncing provide their own path; everything else uses the default.
        path = objectTypeClass.companionObjectInstance?.let { companion ->
            (companion as? OMObjectProtocol.UniverseSyncSupporting)?.path
        } ?: OMObject.path

        this.objectTypeClass = objectTypeClass
    }

    constructor(obj: T) : this(id = obj.id, objectTypeClass = obj::class)

    override fun toJson(): JSONObject {
        val json = JSONObject()
            .put("id", id.toString())
            .put("type", objectType)

        // When the object resolves, its own objectType replaces the stored one in the "type"
        // field.
        actualObject?.let {
            json.put("type", it.objectType)
        }

        return json
    }

    fun load(include: Array<KProperty1<T, *>> = arrayOf(), completion: ((T?, Exception?) -> Unit)? = null) {
        // The id is lowercased for the URL, giving "<path>/<lowercase-uuid>".
        val path = "${this.path}/${id.toString().toLowerCase()}"
        // The include names are joined with commas, e.g. two properties a and b give include=a,b;
        // an empty array still sends an empty include item.
        val parameters: Array<UrlQueryItem> = arrayOf(UrlQueryItem(name = "include", value = include.joinToString(",") { it.name }))
        val clientPath = ClientPath(path, parameters)
        // If the universe has no apiClient, no request is made and completion is never called.
        OMUniverse.shared().apiClient?.send(
            RequestMethod.GET,
            clientPath
        ) { result: JSONObject?, err: OMApiError? ->
            if (err != null || result == null) {
                completion?.invoke(null, err)

                return@send
            }

            try {
                val entities = OMUniverse.shared().apiClient?.objectsFromResponse(this.objectTypeClass, result)
                entities?.forEach {
                    // Every decoded entity is registered in the universe, but only the first one
                    // is passed back.
                    OMUniverse.shared().touch(it)
                }
                completion?.invoke(entities?.firstOrNull(), null)
            } catch (exception: DeserializationException) {
                completion?.invoke(null, exception)
            }
        }
    }

    override fun toString(): String {
        return id.toString()
    }

    override fun equals(other: Any?): Boolean {
        // References match by id alone, whatever their type parameter or objectType.
        return if (other is OMReference<*>) {
            other.id == id
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun compareTo(other: OMReference<T>): Int {
        return this.id.compareTo(other.id)
    }
}
