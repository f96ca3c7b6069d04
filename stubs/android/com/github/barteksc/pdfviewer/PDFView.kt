// Stand-in for the PDF viewer of com.github.barteksc:android-pdf-viewer, which is not served. It
// renders nothing: load() remembers the document's file or uri and draws a label saying it is
// loaded; no renderer reads the pages.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import java.io.File

class PDFView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var loadedFile: File? = null
        private set
    var loadedUri: Uri? = null
        private set
    var isLoaded = false
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 14 * resources.displayMetrics.density
    }

    fun fromUri(uri: Uri): Configurator = Configurator(null, uri)

    fun fromFile(file: File?): Configurator = Configurator(file, null)

    inner class Configurator internal constructor(private val file: File?, private val uri: Uri?) {
        fun load() {
            loadedFile = file
            loadedUri = uri
            isLoaded = file != null || uri != null
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val name = loadedFile?.name ?: loadedUri?.lastPathSegment
        if (isLoaded) canvas.drawText("PDF loaded: $name", 16f, 48f, paint)
    }
}
