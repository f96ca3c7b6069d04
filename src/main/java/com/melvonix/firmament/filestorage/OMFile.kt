/*
 * Holds a file record's metadata (mime type, size, preview, url) plus an optional local Uri,
 * filled from a local File, from loose values or from JSON. setFile and setUri point the record at
 * local content, but only setFile measures the size and marks the record changed. toJson writes
 * JSON null for unset metadata but leaves out uri when it is absent, which matches the JSON
 * constructor reading uri only when the key exists.
 */
package com.melvonix.firmament.filestorage

import android.net.Uri

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject

import java.io.File
import java.util.UUID

import org.json.JSONObject

abstract class OMFile : OMObject {
    override var objectType = "_file"

    //region ===== Properties =====

    var mimetype: String? = null
    var size: Long? = null
    var preview: String? = null
    var url: String? = null

    var uri: Uri? = null
        private set

    //endregion

    //region ===== Constructors =====

    constructor (
        file: File,
        mimetype: String,
        ownerUuid: UUID? = null,
        groupUuid: UUID? = null,
        permissions: Int = 755
    ) : super(
        ownerUuid = ownerUuid,
        groupUuid = groupUuid,
        permissions = permissions
    ) {
        // setFile on the next line overwrites title with file.name anyway.
        title = title ?: file.name
        setFile(file, mimetype)
    }

    constructor (
        mimetype: String? = null,
        size: Int? = null,
        preview: String? = null,
        url: String? = null,
        ownerUuid: UUID? = null,
        groupUuid: UUID? = null,
        permissions: Int = 755
    ) : super(
        ownerUuid = ownerUuid,
        groupUuid = groupUuid,
        permissions = permissions
    ) {
        this.mimetype = mimetype
        // The Int size is widened to Long to match the property.
        this.size = size?.toLong()
        this.preview = preview
        this.url = url
    }

    constructor (
        json: JSONObject
    ) : super(json) {
        mimetype = json.optStringOrNull("mimetype")
        // A missing size becomes 0 rather than null, unlike the other fields.
        size = json.optLong("size", 0)
        preview = json.optStringOrNull("preview")
        url = json.optStringOrNull("url")
        if (json.has("uri")) {
            json.optStringOrNull("uri")?.let { stringUri ->
                uri = Uri.parse(stringUri)
            }
        }
    }

    //endregion

    //region ===== Public Methods =====

    fun setUri(uri: Uri, title: String, mimetype: String) {
        this.uri = uri
        this.title = title
        this.mimetype = mimetype
    }

    fun setFile(file: File, mimetype: String) {
        // The Uri is parsed from the file: URL of the file's absolute path.
        uri = Uri.parse(file.toURI().toURL().toString())
        title = file.name
        this.mimetype = mimetype
        // Directories and paths that don't exist get size 0.
        size = if (file.isFile) {
            file.length()
        } else {
            0
        }
        hasChanges = true
    }

    //endregion

    override fun toJson(): JSONObject {
        val json = super.toJson()
        json.put("mimetype", mimetype ?: JSONObject.NULL)
        json.put("size", size ?: JSONObject.NULL)
        json.put("preview", preview ?: JSONObject.NULL)
        json.put("url", url ?: JSONObject.NULL)
        uri?.let { uri ->
            json.put("uri", uri.toString())
        }
        return json
    }
}
