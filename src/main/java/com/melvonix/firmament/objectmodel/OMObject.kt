/*
 * Defines the base persisted object: shared identity, naming, timestamp, ownership and permission
 * fields, a JSON round trip through toJson and the JSON constructor, and persistence through
 * commands placed on the shared CommandManager queue. The isInserted flag decides whether save
 * issues a create or an update, and the JSON constructor restores that flag along with hasChanges.
 * deepCopy reuses the same round trip to rebuild an object of the runtime class from its own JSON.
 */
package com.melvonix.firmament.objectmodel

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.crud.CreateCommand
import com.melvonix.firmament.crud.DeleteCommand
import com.melvonix.firmament.crud.UpdateCommand
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.permissions.permissions
import com.melvonix.firmament.searchable.Searchable
import com.melvonix.firmament.serialization.getDateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.getDateFromIso8601OrThrow
import com.melvonix.firmament.serialization.getIso8601Format
import com.melvonix.firmament.serialization.getUuidOrNull
import com.melvonix.firmament.serialization.getUuidOrThrow
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse

import java.lang.reflect.InvocationTargetException
import java.text.ParseException
import java.util.Date
import java.util.UUID

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.findParameterByName

import org.json.JSONException
import org.json.JSONObject

/**
 * New instances get a random id and the current time as createdAt. ownerUuid defaults to the id
 * reached through OMUniverse.shared().currentUser, or null when there is none.
 */
abstract class OMObject(override var id: UUID = UUID.randomUUID(),
               var title: String? = null,
               var slug: String? = null,
               var createdAt: Date = Date(),
               var modifiedAt: Date? = null,
               var ownerUuid: UUID? = OMUniverse.shared().currentUser?.user?.id,
               var groupUuid: UUID? = null,
               var permissions: Int = 755): OMObjectProtocol, Searchable {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "_objects"

        // Builds the object through the first constructor that takes a "json" or "jsonObject" parameter
        fun <T: OMObject> parse(json: JSONObject, expectedType: KClass<T>): T {
            val constructParameterName = "json"
            return try {
                // A constructor qualifies if it has a parameter named json or jsonObject, and call
                // passes the JSONObject as its only argument. No match ends in
                // DeserializationException.
                val constructor = expectedType.constructors.firstOrNull { it.findParameterByName(constructParameterName) != null || it.findParameterByName("jsonObject") != null }
                constructor?.call(json) ?: throw DeserializationException("Unable to construct T with JSON")
            } catch (e: InvocationTargetException) {
                // Exceptions thrown inside the reflected constructor arrive wrapped in
                // InvocationTargetException and are rethrown as DeserializationException without
                // the cause.
                throw DeserializationException("Unable to construct T with JSON")
            }
        }
    }

    override val searchableAttributes: Array<KProperty1<*, *>> = arrayOf(OMObject::title)
    /**
     * False for objects built in memory, so their first save creates.
     */
    internal var isInserted: Boolean = false
    /**
     * True for new in-memory objects; the JSON constructor reads it back, defaulting to false.
     */
    internal var hasChanges: Boolean = true

    override var objectType: String = "object"

    /**
     * getString and getInt throw JSONException when id, createdAt, permissions or type is absent;
     * title, slug, modifiedAt, ownerUuid and groupUuid go through the OrNull helpers instead.
     */
    @Throws(ParseException::class, JSONException::class)
    constructor(json: JSONObject): this(
        id = getUuidOrThrow(json.getString("id")),
        title = json.optStringOrNull("title"),
        slug = json.optStringOrNull("slug"),
        createdAt = getDateFromIso8601OrThrow(json.getString("createdAt")),
        modifiedAt = getDateFromIso8601FormatOrNull(json.optStringOrNull("modifiedAt")),
        ownerUuid = json.optStringOrNull("ownerUuid")?.getUuidOrNull(),
        groupUuid = json.optStringOrNull("groupUuid")?.getUuidOrNull(),
        permissions = json.getInt("permissions")
    ) {
        objectType = json.getString("type")
        
        // A payload without the flag counts as inserted, so the next save takes the update path.
        isInserted = if (json.has("isInserted")) {
            json.getBoolean("isInserted")
        } else {
            true
        }
        hasChanges = if (json.has("hasChanges")) {
            json.getBoolean("hasChanges")
        } else {
            false
        }
    }

    /**
     * Writes every key the JSON constructor reads, so the output can be parsed back, as deepCopy
     * does.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject(mapOf(
            "id" to this.id.toString(),
            "type" to this.objectType,
            "createdAt" to createdAt.getIso8601Format(),
            "permissions" to this.permissions,
            "isInserted" to this.isInserted,
            "hasChanges" to this.hasChanges

        ))

        // JSONObject.NULL keeps the key present with an explicit null; org.json removes a key put
        // with a null value.
        json.put("title", this.title ?: JSONObject.NULL)
        json.put("slug", this.slug ?: JSONObject.NULL)
        json.put("modifiedAt", this.modifiedAt?.getIso8601Format() ?: JSONObject.NULL)
        json.put("ownerUuid", this.ownerUuid?.toString() ?: JSONObject.NULL)
        json.put("groupUuid", this.groupUuid?.toString() ?: JSONObject.NULL)

        return json
    }

    /**
     * If CreateCommand's constructor throws Permissions.ExecuteException, completion gets this
     * object and the exception and nothing is queued; otherwise completion travels with the
     * command.
     */
    protected fun create(completion: ((OMObject?, Exception?) -> Unit)? = null) {
        try {
            val command = CreateCommand(this, completion)
            CommandManager.shared.addToQueue(command)
        } catch (e: Permissions.ExecuteException) {
            completion?.invoke(this, e)
        }
    }

    protected fun update(completion: ((OMObject?, Exception?) -> Unit)? = null) {
        val command = UpdateCommand(this, completion)

        // The write check runs before queueing; on failure the command built above is dropped and
        // completion receives Permissions.WriteException.
        if (this.permissions().canWrite) {
            CommandManager.shared.addToQueue(command)
        } else {
            completion?.invoke(this, Permissions.WriteException)
        }
    }

    fun save(completion: ((OMObject?, Exception?) -> Unit)? = null) {
        if (!isInserted) {
            create(completion)
        } else {
            update(completion)
        }
    }

    fun delete(completion: ((OMObject?, Exception?) -> Unit)? = null) {
        val command = DeleteCommand(this, completion)

        // Deletion needs the same write permission as update.
        if (this.permissions().canWrite) {
            CommandManager.shared.addToQueue(command)
        } else {
            completion?.invoke(this, Permissions.WriteException)
        }
    }
}

/**
 * The copy keeps the same id and flags because they are serialized. Null comes back only when
 * parse throws DeserializationException.
 */
fun <OMObjectType: OMObject>deepCopy(anObject: OMObjectType): OMObjectType? {
    val json = anObject.toJson()
    var copiedObject: OMObject? = null
    try {
        copiedObject = OMObject.parse(json, anObject::class)
    } catch (ignored: DeserializationException) {
    }

    // parse used the runtime class of anObject, so the result is an OMObjectType.
    return copiedObject as OMObjectType?
}
