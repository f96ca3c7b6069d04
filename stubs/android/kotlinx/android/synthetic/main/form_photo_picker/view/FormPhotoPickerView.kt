// Stand-in for the view accessors that the Kotlin Android Extensions plugin
// (kotlinx.android.synthetic), which cannot run in this build, would generate for layout
// form_photo_picker: one per view id the app uses, each a findViewById on the view.
package kotlinx.android.synthetic.main.form_photo_picker.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.sps.contractor.android.R

val View.photoImageView: ImageView get() = findViewById(R.id.photoImageView)
val View.hintTextView: TextView get() = findViewById(R.id.hintTextView)
