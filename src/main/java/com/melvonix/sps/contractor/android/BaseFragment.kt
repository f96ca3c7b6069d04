/*
 * Reports each started fragment to Firebase Analytics as the current screen, named after the
 * runtime subclass's simple name.
 */
package com.melvonix.sps.contractor.android

import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics

open class BaseFragment : Fragment() {

    override fun onStart() {
        super.onStart()
        FirebaseAnalytics.getInstance(requireContext()).setCurrentScreen(requireActivity(), javaClass.simpleName, javaClass.simpleName)
    }
}
