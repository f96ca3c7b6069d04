/*
 * Generated images reuse OMFile's JSON handling, add only their own sync path and type tag, and
 * can be built only from JSON.
 */
package com.melvonix.sps.domain.model

import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import org.json.JSONObject

/**
 * Generated image file, synced under `gen_images`.
 */
class GenImage(json: JSONObject) : OMFile(json) {

    /**
     * The companion holds the sync path, so the whole type shares it rather than each instance.
     */
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "gen_images"
    }

    override var objectType = "gen_image"
}
