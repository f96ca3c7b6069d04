// Stand-in for the view accessors that the Kotlin Android Extensions plugin
// (kotlinx.android.synthetic), which cannot run in this build, would generate for layout
// fragment_member_profile_settings_menu: one per view id the app uses, each a findViewById on the view.
package kotlinx.android.synthetic.main.fragment_member_profile_settings_menu.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.melvonix.sps.contractor.android.R

val View.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val View.versionTextView: TextView get() = findViewById(R.id.versionTextView)
val View.changeEmailTextView: TextView get() = findViewById(R.id.changeEmailTextView)
val View.changePasswordTextView: TextView get() = findViewById(R.id.changePasswordTextView)
val View.termsOfServiceTextView: TextView get() = findViewById(R.id.termsOfServiceTextView)
val View.logoutTextView: TextView get() = findViewById(R.id.logoutTextView)
val View.emailLinkTextView: TextView get() = findViewById(R.id.emailLinkTextView)
