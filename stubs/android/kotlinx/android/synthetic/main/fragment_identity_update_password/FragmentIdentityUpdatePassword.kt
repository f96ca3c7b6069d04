// Stand-in for the view accessors that the Kotlin Android Extensions plugin
// (kotlinx.android.synthetic), which cannot run in this build, would generate for layout
// fragment_identity_update_password: one per view id the app uses, each a findViewById on the fragment's view.
package kotlinx.android.synthetic.main.fragment_identity_update_password

import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.auth.UpdatePasswordForm

val Fragment.toolbar: Toolbar get() = view!!.findViewById(R.id.toolbar)
val Fragment.changePasswordButton: Button get() = view!!.findViewById(R.id.changePasswordButton)
val Fragment.updatePasswordForm: UpdatePasswordForm get() = view!!.findViewById(R.id.updatePasswordForm)
val Fragment.rootView: View get() = view!!.findViewById(R.id.rootView)
