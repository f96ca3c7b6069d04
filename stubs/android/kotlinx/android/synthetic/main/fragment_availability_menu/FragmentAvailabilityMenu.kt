// Stand-in for the view accessors that the Kotlin Android Extensions plugin
// (kotlinx.android.synthetic), which cannot run in this build, would generate for layout
// fragment_availability_menu: one per view id the app uses, each a findViewById on the fragment's view.
package kotlinx.android.synthetic.main.fragment_availability_menu

import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.CircularProgressView

val Fragment.availabilitySwitch: CompoundButton get() = view!!.findViewById(R.id.availabilitySwitch)
val Fragment.swipeRefreshLayout: SwipeRefreshLayout get() = view!!.findViewById(R.id.swipeRefreshLayout)
val Fragment.availabilityStatusTextView: TextView get() = view!!.findViewById(R.id.availabilityStatusTextView)
val Fragment.freshnessMessageTextView: TextView get() = view!!.findViewById(R.id.freshnessMessageTextView)
val Fragment.lastUpdatedTextView: TextView get() = view!!.findViewById(R.id.lastUpdatedTextView)
val Fragment.availabilityProgressView: CircularProgressView get() = view!!.findViewById(R.id.availabilityProgressView)
