/*
 * Form field for OMFile values that can also return a local File.
 */
package com.melvonix.sps.contractor.android.view.form

import com.melvonix.firmament.filestorage.OMFile
import java.io.File

interface OMFileFormProtocol : FormProtocol<OMFile> {
    fun rawFile(): File?
}
