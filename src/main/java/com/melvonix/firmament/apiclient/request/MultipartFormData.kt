/*
 * Collects named byte parts and serialises them into a multipart/form-data body around a
 * caller-chosen boundary. Each append call stores the part's data in a map keyed by name, along
 * with the file name and MIME type for file parts, while a list keeps the append order.
 * getEncodedParts walks that list, uses the private helpers to build each part's header lines,
 * then closes the body with the final boundary.
 */
package com.melvonix.firmament.apiclient.request

import java.io.ByteArrayOutputStream

/**
 * Builds a multipart/form-data request body
 */
class MultipartFormData {
    /**
     * Gives the write order for getEncodedParts, since the HashMap below has no order.
     */
    private val partNames = ArrayList<String>()
    private val partsMap = HashMap<String, Map<String, Any>>()

    companion object {
        private const val DATA = "data"
        private const val FILENAME = "fileName"
        private const val MIMETYPE = "mimeType"
    }


    /**
     * File variant: the file name and MIME type it stores later produce the filename attribute, a
     * Content-Type line and a Content-Length line. Returns this so calls can chain.
     */
    fun appendPartWithData(data: ByteArray, name: String, fileName: String, mimeType: String): MultipartFormData {
        partNames.add(name)
        partsMap[name] =
                HashMap<String, Any>().also {
                    it[DATA] = data
                    it[FILENAME] = fileName
                    it[MIMETYPE] = mimeType
                }

        return this
    }

    /**
     * Plain field variant: with no file name or MIME type, the part gets only a
     * Content-Disposition line.
     */
    fun appendPartWithData(data: ByteArray, name: String): MultipartFormData {
        partNames.add(name)
        partsMap[name] = HashMap<String, Any>().also {
            it[DATA] = data
        }

        return this
    }

    fun size(): Int {
        return partsMap.size
    }

    /**
     * For a plain part "a" holding two bytes and boundary B, the output is --B, then
     * Content-Disposition: form-data; name="a"; then a blank line, the two bytes, and finally
     * --B--, with every line ending in CRLF. All text is encoded as UTF-8 by toByteArray.
     */
    fun getEncodedParts(boundary: String): ByteArray {
        ByteArrayOutputStream().let {
            for (name in partNames) {
                partsMap[name]?.let { partDetails ->

                    it.write(String.format(
                            "--%s\r\n",
                            boundary
                    ).toByteArray())

                    // Part Header
                    getPartHeaderString(name)?.let { partHeader ->
                        it.write(String.format("%s\r\n", partHeader).toByteArray())
                    }

                    // Content Type
                    getPartContentTypeString(name)?.let { partContentType ->
                        it.write(String.format("%s\r\n", partContentType).toByteArray())
                    }

                    // Content Length
                    if (partDetails.containsKey(FILENAME)) {
                        getPartContentLengthString(name)?.let { partContentLength ->
                            it.write(String.format("%s\r\n", partContentLength).toByteArray())
                        }
                    }

                    // Blank line
                    it.write("\r\n".toByteArray())

                    // Content or Part Data
                    it.write(partDetails[DATA] as ByteArray)

                    // End the data area with CRLF
                    it.write("\r\n".toByteArray())
                }
            }

            // Multipart Form-Data END
            it.write(
                    String.format(
                            "--%s--\r\n", boundary
                    ).toByteArray()
            )

            return it.toByteArray()
        }
    }

    /**
     * Forms part header (of Content-Disposition) string
     */
    private fun getPartHeaderString(name: String): String? {
        partsMap[name]?.let {
            return StringBuilder(
                    "Content-Disposition: form-data;"
            ).apply {
                append(
                        String.format(
                                " name=\"%s\";",
                                name
                        )
                )

                if (it.containsKey(FILENAME)) {
                    append(" filename=\"${it[FILENAME]}\"")
                }
            }.toString()
        }

        return null
    }

    /**
     * Forms part content-type string
     */
    private fun getPartContentTypeString(name: String): String? {
        partsMap[name]?.let {
            // Every MIME type gets charset=utf-8 appended, so image/png becomes Content-Type:
            // image/png; charset=utf-8.
            return if (it.containsKey(MIMETYPE)) {
                String.format("Content-Type: %s; charset=utf-8", it[MIMETYPE])
            } else {
                null
            }
        }

        return null
    }

    /**
     * Forms part content-length string
     */
    private fun getPartContentLengthString(name: String): String? {
        // Counts the bytes of the stored data, so a five-byte file gives Content-Length: 5.
        partsMap[name]?.let {
            val partData = it[DATA] as ByteArray
            return String.format("Content-Length: %d", partData.size)
        }

        return null
    }
}
