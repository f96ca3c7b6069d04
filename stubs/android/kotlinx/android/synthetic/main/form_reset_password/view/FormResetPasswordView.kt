// Stand-in for the view accessors that the Kotlin Android Extensions plugin
// (kotlinx.android.synthetic), which cannot run in this build, would generate for layout
// form_reset_password: one per view id the app uses, each a findViewById on the view.
package kotlinx.android.synthetic.main.form_reset_password.view

import android.view.View
import android.widget.TextView
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.auth.PasswordForm
import com.melvonix.sps.contractor.android.view.form.StringForm

val View.descriptionTextView: TextView get() = findViewById(R.id.descriptionTextView)
val View.resetCodeForm: StringForm get() = findViewById(R.id.resetCodeForm)
val View.newPasswordForm: PasswordForm get() = findViewById(R.id.newPasswordForm)
