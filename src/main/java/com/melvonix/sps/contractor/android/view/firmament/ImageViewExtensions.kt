/*
 * Builds file URLs for file references and loads them into image views with Glide. rawUrl forms a
 * raw-download URL on the current environment's base URL, and glideUrl wraps either the object's
 * own url or preview, or that raw URL with the API client's headers. setPhotoFile feeds glideUrl
 * into a Glide bitmap request and reports each success or failure to an optional completion
 * callback.
 */
package com.melvonix.sps.contractor.android.view.firmament

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.domain.SPSKontakteDomainUniverseDelegate
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

/**
 * The id is lowercased and preview only adds a query flag, so an id ABC gives baseUrl +
 * "/files/abc?raw=true", or "...?raw=true&preview=true" with preview.
 */
fun <T : OMFile> OMReference<T>.rawUrl(preview: Boolean = false): String {
    val baseUrl = SPSKontakteDomainUniverseDelegate.baseUrlForEnvironment(OMUniverse.shared().environment)
    return if (preview) {
        baseUrl + "/files/" + id.toString().toLowerCase() + "?raw=true&preview=true"
    } else {
        baseUrl + "/files/" + id.toString().toLowerCase() + "?raw=true"
    }
}

fun <T : OMFile> OMReference<T>.glideUrl(preview: Boolean = false): GlideUrl {
    val actualObject = actualObject

    // Both preview and url must be set, even though only one is used, which keeps the !! on the
    // chosen one from failing; otherwise the raw URL is used.
    if (actualObject != null && actualObject.preview != null && actualObject.url != null) {
        val url = if (preview) actualObject.preview else actualObject.url
        return GlideUrl(url!!)
    }

    // The API client's headers are copied onto the request, because the raw endpoint is fetched
    // with them, while the object's own URLs are fetched with none.
    val httpClient = SPSKontakteDomainUniverseDelegate.apiClientForEnvironment(OMUniverse.shared().environment)
    val lazyHeadersBuilder = LazyHeaders.Builder()
    for (header in httpClient.headers().entries) {
        lazyHeadersBuilder.addHeader(header.key, header.value)
    }

    return GlideUrl(rawUrl(preview), lazyHeadersBuilder.build())
}


fun <T : OMFile> ImageView.setPhotoFile(context: Context,
                                        file: OMReference<T>,
                                        placeholder: Int? = null,
                                        preview: Boolean = false,
                                        forceRefresh: Boolean = false,
                                        completion: ((Bitmap?, String, Exception?) -> Unit)? = null) {
    val drawableFactory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
    // forceRefresh skips both the memory cache and the disk cache, so the image is fetched again.
    Glide.with(context)
            .asBitmap()
            .skipMemoryCache(forceRefresh)
            .diskCacheStrategy(if (forceRefresh) DiskCacheStrategy.NONE else DiskCacheStrategy.AUTOMATIC)
            .placeholder(placeholder?.let { ContextCompat.getDrawable(context, it) })
            .transition(BitmapTransitionOptions.withCrossFade(drawableFactory))
            .load(file.glideUrl(preview))
            .override(
                    if (this.adjustViewBounds) context.resources.displayMetrics.widthPixels else this.measuredWidth,
                    if (this.adjustViewBounds) context.resources.displayMetrics.heightPixels else this.measuredHeight)
            .addListener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?,
                                          model: Any?,
                                          target: Target<Bitmap>?,
                                          isFirstResource: Boolean): Boolean {
                    // The callback always gets the non-preview raw URL, even when a preview was
                    // requested; returning false leaves failure handling to Glide.
                    completion?.invoke(null, file.rawUrl(), e)
                    return false
                }

                override fun onResourceReady(resource: Bitmap?,
                                             model: Any?,
                                             target: Target<Bitmap>?,
                                             dataSource: DataSource?,
                                             isFirstResource: Boolean): Boolean {
                    // The bitmap is set through post, so it runs on the view's message queue.
                    resource?.let {
                        post {
                            setImageBitmap(resource)
                        }
                    }

                    // Returning false lets Glide still deliver the bitmap to this view through
                    // into.
                    completion?.invoke(resource, file.rawUrl(), null)
                    return false
                }
            })
            .into(this)
}
