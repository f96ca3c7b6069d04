/*
 * Shows an exception's localized message with a dismiss button, inside a parent fragment that
 * added it, as showError does. Pressing dismiss asks the parent to remove this fragment. onStop,
 * which runs as that removal takes effect, then calls the optional dismissAction.
 */
package com.melvonix.sps.contractor.android.feature.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R

class ErrorFragment : BaseFragment() {

    /**
     * Set directly by newInstance rather than through the Bundle; when it is null, onStop does
     * nothing extra.
     */
    private var dismissAction: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses a fixed text when the exception had no localized message, because putString then
        // stored null.
        val errorMessage = arguments?.getString(ARG_ERROR_MESSAGE, null) ?: "An unknown error has occurred."
        requireView().findViewById<TextView>(R.id.errorTextView).text = errorMessage
        requireView().findViewById<Button>(R.id.dismissButton).setOnClickListener {
            // Works because showError adds this fragment to the parent's childFragmentManager, the
            // same manager that remove searches.
            parentFragment?.remove(this)
        }
    }

    /**
     * Runs on every stop and not only after dismissal, for example when the app moves to the
     * background.
     */
    override fun onStop() {
        super.onStop()
        dismissAction?.invoke()
    }

    companion object {
        private const val ARG_ERROR_MESSAGE = "ErrorFragment.errorMessage"

        fun newInstance(exception: Exception, dismissAction: (() -> Unit)? = null): ErrorFragment {
            return ErrorFragment().apply {
                this.dismissAction = dismissAction
                arguments = Bundle().apply {
                    putString(ARG_ERROR_MESSAGE, exception.localizedMessage)
                }
            }
        }
    }
}
