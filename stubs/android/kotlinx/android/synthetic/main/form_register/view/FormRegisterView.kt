// Stand-in for the view accessors that the Kotlin Android Extensions plugin
// (kotlinx.android.synthetic), which cannot run in this build, would generate for layout
// form_register: one per view id the app uses, each a findViewById on the view.
package kotlinx.android.synthetic.main.form_register.view

import android.view.View
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.auth.UserpassIdentityForm
import com.melvonix.sps.contractor.android.view.form.StringForm

val View.nameStringForm: StringForm get() = findViewById(R.id.nameStringForm)
val View.userpassIdentityForm: UserpassIdentityForm get() = findViewById(R.id.userpassIdentityForm)
