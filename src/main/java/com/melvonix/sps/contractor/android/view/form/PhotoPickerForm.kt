/*
 * A custom form field that lets the user take a photo with the camera or pick one from the
 * gallery, then shrinks it, turns it upright and saves it to a file. A tap calls
 * beginPhotoPicking, which leads to startCameraIntent or startGalleryIntent. Each checks its
 * permission and either hands an intent to the delegate or stores a retry in pendingAction and
 * asks the delegate for the permission. The host must launch those requests and pass the outcomes
 * back through onRequestPermissionsResult and onActivityResult. A good result goes through
 * scaledBitmapFromPath and didPickBitmap, and the saved file is then returned by rawFile.
 */
package com.melvonix.sps.contractor.android.view.form

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.sps.contractor.android.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.form_photo_picker.view.*
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

open class PhotoPickerForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), OMFileFormProtocol {

    /**
     * targetWidth and targetHeight set the decode sample size, and compressFormat and quality
     * control the saved file. Because options is a val built with the defaults, only
     * supportedSources can be changed afterwards.
     */
    data class Options(
        val targetWidth: Int = 1000,
        val targetHeight: Int = 1000,
        val compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        val quality: Int = 80,
        var supportedSources: Array<Source> = arrayOf(Source.CAMERA, Source.GALLERY)
    )

    enum class Source { CAMERA, GALLERY }

    /**
     * The form never starts activities or requests permissions itself. The delegate does this, and
     * the camera callback also receives the file the camera app should write to.
     */
    interface PhotoPickerDelegate {
        fun onRequestCameraIntent(photoPickerForm: PhotoPickerForm, intent: Intent, file: File)
        fun onRequestGalleryIntent(photoPickerForm: PhotoPickerForm, intent: Intent)
        fun onPermissionRequired(photoPickerForm: PhotoPickerForm, permission: String)
    }

    var delegate: PhotoPickerDelegate? = null
    val options = Options()
    /**
     * A camera launch sets this and a gallery launch clears it, so it decides which result path
     * onActivityResult takes.
     */
    private var cameraOutputFile: File? = null
    /**
     * Holds the latest scaled and saved photo, which is the value rawFile returns.
     */
    private var file: File? = null
    protected var model: OMFile? = null
        private set
    private var placeholder: Drawable? = null
    /**
     * Holds the start call that was blocked by a missing permission. Each later denied start
     * replaces it, and every permission result clears it.
     */
    private var pendingAction: (() -> Unit)? = null

    object PhotoPickerException : Exception("Unable to get photo from Intent result.")

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Firmament,
            0, 0
        ).apply {
            try {
                // If the attribute is missing, the default layout is used; it supplies the
                // photoImageView and hintTextView that the code below uses.
                val layoutId = getResourceId(R.styleable.Firmament_layout, R.layout.form_photo_picker)
                if (layoutId != 0) inflate(context, layoutId, this@PhotoPickerForm)
            } finally {
                recycle()
            }
        }
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PhotoPickerForm,
            0, 0
        ).apply {
            try {
                placeholder = getDrawable(R.styleable.PhotoPickerForm_placeholder)
                photoImageView.setImageDrawable(placeholder)

                // Maps the attribute's string codes to scale types. A missing or unknown code
                // gives CENTER_CROP, the same as "5".
                photoImageView.scaleType = when (getString(R.styleable.PhotoPickerForm_scaleType)) {
                    "1" -> ImageView.ScaleType.FIT_END
                    "2" -> ImageView.ScaleType.FIT_START
                    "3" -> ImageView.ScaleType.FIT_CENTER
                    "4" -> ImageView.ScaleType.CENTER
                    "5" -> ImageView.ScaleType.CENTER_CROP
                    "6" -> ImageView.ScaleType.CENTER_INSIDE
                    else -> ImageView.ScaleType.CENTER_CROP
                }

                // The hint row is visible only when the hint attribute is set.
                getString(R.styleable.PhotoPickerForm_hint)?.let { hint ->
                    hintTextView.text = hint
                    hintTextView.visibility = View.VISIBLE
                } ?: run {
                    hintTextView.visibility = View.GONE
                }
            } finally {
                recycle()
            }
        }

        setOnClickListener { beginPhotoPicking() }
    }

    /**
     * With a null model the placeholder is shown. Otherwise Glide shows the placeholder while it
     * loads the model's url into the image view.
     */
    override fun configure(model: OMFile?) {
        this.model = model
        if (model == null || Glide.with(context)
                .load(model.url)
                .placeholder(placeholder)
                .into(photoImageView) == null) {
            photoImageView.setImageDrawable(placeholder)
        }
    }

    /**
     * isValid returns true here, so this gives back whatever configure stored. Picking a photo
     * does not change the model; the picked photo is only reachable through rawFile.
     */
    override fun model(): OMFile? = if (isValid()) model else null

    override fun rawFile(): File? {
        return file
    }

    override fun displayErrors(errors: Array<FormError<OMFile>>) {
    }

    override fun isValid(): Boolean {
        return true
    }

    // Callback for Permissions.
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Runs the stored action only if every requested permission was granted, for example 1
        // granted out of 1. If both arrays are empty, 0 equals 0 and the action runs too; it then
        // checks the permission again itself. requestCode is not used.
        if (grantResults.filter { result ->
                result == PackageManager.PERMISSION_GRANTED
            }.size == permissions.size) {
            pendingAction?.invoke()
        }
        // The action is cleared whether or not it ran, so a later, unrelated result cannot trigger
        // it.
        pendingAction = null
    }

    // Callback for handling for Camera/Gallery picking result.
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed pick keeps the current image and file unchanged.
        if (resultCode != Activity.RESULT_OK) return
        // A camera launch leaves cameraOutputFile set, and a gallery launch clears it, so a camera
        // photo is read from that file instead of from the intent data.
        if (cameraOutputFile != null) processCameraResult(data) else processGalleryResult(data)
    }

    // Callback for handling for Camera picking.
    private fun processCameraResult(data: Intent?) {
        // A blank path or a failed decode just leaves things as they are. Unlike the gallery path,
        // this path throws no exception, and data is not read.
        cameraOutputFile?.path?.takeIf { it.isNotBlank() }?.let { path ->
            scaledBitmapFromPath(path)?.let { bitmap -> didPickBitmap(bitmap) }
        }
    }

    // Callback for handling for Gallery picking.
    private fun processGalleryResult(data: Intent?) {
        // Looks up the media DATA column to turn the content uri into a file path for decoding. A
        // missing uri, a null cursor or a null path throws PhotoPickerException.
        val uri = data?.data ?: throw PhotoPickerException
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = context.contentResolver.query(uri, filePathColumn, null, null, null)
        cursor ?: throw PhotoPickerException
        cursor.moveToFirst()
        val columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0])
        val path = cursor.getString(columnIndex)
        // The cursor is closed before the null check, so it is also closed when a null path leads
        // to the throw.
        cursor.close()
        path ?: throw PhotoPickerException
        scaledBitmapFromPath(path)?.let { bitmap -> didPickBitmap(bitmap) }
    }

    // Start the picker flow.
    fun beginPhotoPicking() {
        // Exactly one source launches that source directly. Any other count shows the two-row
        // chooser, with camera in row 0 and gallery in row 1, whatever the array contains.
        options.supportedSources.let {
            sources -> if (sources.size == 1) when (sources.first()) {
                Source.CAMERA -> startCameraIntent()
                Source.GALLERY -> startGalleryIntent()
            } else {
                object : ArrayAdapter<String>(
                    context,
                    R.layout.cell_photo_picker_source,
                    arrayOf("Take photo", "Choose photo from Gallery")
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        // Reuses a recycled row if one is given, then sets its title and picks the
                        // icon from the row position.
                        return (convertView ?: LayoutInflater.from(context).inflate(R.layout.cell_photo_picker_source, parent, false)).also { view ->
                            view.findViewById<TextView>(R.id.titleTextView).apply {
                                text = getItem(position)
                            }
                            view.findViewById<ImageView>(R.id.iconImageView).apply {
                                setImageResource(
                                    if (position == 0) R.drawable.ic_camera
                                    else R.drawable.ic_photo_library
                                )
                            }
                        }
                    }
                }.let {
                    AlertDialog.Builder(context)
                        .setAdapter(it) { dialog, which ->
                            if (which == 0) startCameraIntent()
                            else startGalleryIntent()
                            dialog.dismiss()
                        }
                        .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }

        }
    }

    // Camera intent.
    private fun startCameraIntent() {
        // The capture file is always created as JPEG in the app's external pictures folder,
        // whatever options.compressFormat is. It is remembered so the result is read from it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            context.createCameraOutputFile(Bitmap.CompressFormat.JPEG).also { file ->
                cameraOutputFile = file
                delegate?.onRequestCameraIntent(this, context.cameraIntent(file), file)
            }
        } else {
            // The retry runs startCameraIntent again, so the permission is checked once more
            // before the camera is launched.
            pendingAction = { startCameraIntent() }
            delegate?.onPermissionRequired(this, Manifest.permission.CAMERA)
        }
    }

    // Gallery intent
    private fun startGalleryIntent() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Clearing this marks the next activity result as a gallery result.
            cameraOutputFile = null
            delegate?.onRequestGalleryIntent(
                this,
                Intent(Intent.ACTION_PICK).apply {
                    type = "image/*"
                }
            )
        } else {
            pendingAction = { startGalleryIntent() }
            delegate?.onPermissionRequired(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    // Saves the given bitmap and shows it.
    private fun didPickBitmap(bitmap: Bitmap) {
        // The new file replaces the reference to the previous one.
        file = saveBitmapToFile(bitmap)

        // Shows the in-memory bitmap center-cropped, using the placeholder for both loading and
        // errors.
        val requestOptions = RequestOptions()
            .placeholder(placeholder)
            .error(placeholder)
            .centerCrop()
        Glide.with(context)
            .load(bitmap)
            .apply(requestOptions)
            .into(photoImageView)

    }

    // Utilities
    private fun scaledBitmapFromPath(path: String): Bitmap? {
        // Orientations of 90, 180 and 270 become that many degrees. Other values, flips included,
        // give 0 and a matrix that does nothing. An IOException while reading EXIF gives no matrix
        // and no rotation.
        val matrix: Matrix? = try { // Rotate photos if required.
            val exif = ExifInterface(path)
            val orientationInt = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val degree = when(orientationInt) {
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            Matrix().apply { preRotate(degree.toFloat()) }
        } catch (ex: IOException) {
            null
        }

        // Decodes twice: first only the bounds, then the pixels with a sample size. For example,
        // 4000x3000 with 1000x1000 targets gives max(4, 3) = 4, so the result is 1000x750. An
        // 800x600 photo gives 0, which the decoder treats as 1, so it decodes at full size.
        return BitmapFactory.Options().let { options ->
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val photoWidth = options.outWidth
            val photoHeight = options.outHeight
            options.inSampleSize = Math.max(
                photoWidth / this.options.targetWidth,
                photoHeight / this.options.targetHeight
            )
            options.inJustDecodeBounds = false
            BitmapFactory.decodeFile(path, options)
        }?.let { scaledBitmap ->
            matrix?.let { Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, it, true) } ?: scaledBitmap
        }
    }

    /**
     * Writes the bitmap in the configured format and quality (JPEG at 80 by default) to a new
     * cache file.
     */
    private fun saveBitmapToFile(bitmap: Bitmap): File {
        val photoFile: File = context.createPickerOutputFile(options.compressFormat)
        FileOutputStream(photoFile).also { bitmap.compress(options.compressFormat, options.quality, it); it.close() }
        return photoFile
    }
}

/**
 * Creates a temp file in cacheDir with a random UUID prefix and an extension that matches the
 * format. Any other format gets no extension.
 */
private fun Context.createPickerOutputFile(compressFormat: Bitmap.CompressFormat): File {
    val imageFileExtension = when (compressFormat) {
        Bitmap.CompressFormat.JPEG -> ".jpg"
        Bitmap.CompressFormat.PNG -> ".png"
        Bitmap.CompressFormat.WEBP -> ".webp"
        else -> ""
    }
    return File.createTempFile(UUID.randomUUID().toString(), imageFileExtension, this.cacheDir)
}

/**
 * Same as above, but in the app-specific external pictures folder, which the camera app writes to
 * through a FileProvider uri. If that folder is null, createTempFile falls back to the system temp
 * folder.
 */
private fun Context.createCameraOutputFile(compressFormat: Bitmap.CompressFormat): File {
    val imageFileExtension = when (compressFormat) {
        Bitmap.CompressFormat.JPEG -> ".jpg"
        Bitmap.CompressFormat.PNG -> ".png"
        Bitmap.CompressFormat.WEBP -> ".webp"
        else -> ""
    }
    return File.createTempFile(UUID.randomUUID().toString(), imageFileExtension, this.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
}

/**
 * EXTRA_OUTPUT is added only when some activity can handle image capture. The uri's authority is
 * the package name plus ".fileprovider", so a provider with that authority must cover the output
 * folder.
 */
private fun Context.cameraIntent(outputFile: File): Intent {
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        // Ensure that there's a camera activity to handle the intent
        try {
            resolveActivity(packageManager)?.also {
                val photoURI: Uri = FileProvider.getUriForFile(
                    this@cameraIntent,
                    "$packageName.fileprovider",
                    outputFile
                )

                putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            }
        } catch (ex: Exception) {
            // Any exception, for example one thrown by getUriForFile, shows this dialog. The
            // intent is still returned, but without the output extra.
            AlertDialog.Builder(this@cameraIntent)
                .setCancelable(false)
                .setTitle("Error")
                .setMessage(ex.localizedMessage)
                .setPositiveButton("OK") { d, _ -> d.dismiss() }
                .show()
        }
    }
}
