/*
 * Shows a completion screen with an image, title, body and a button that finishes the host
 * activity. newInstance packs the values into the argument Bundle, onCreate reads them back into
 * fields, and onViewCreated binds those fields to the layout. The arguments must therefore be set
 * before the fragment is created, which newInstance does.
 */
package com.melvonix.sps.contractor.android.feature.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melvonix.sps.contractor.android.R

class CompletionFragment : Fragment() {

    /**
     * Stays null only when the fragment has no arguments; onViewCreated then passes 0, which
     * clears the image. Otherwise getInt yields 0 for a missing key.
     */
    private var imageSrc: Int? = null
    private var titleText: String? = null
    private var bodyText: String? = null
    private var dismissText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the arguments so that a missing dismiss label falls back to the platform's
        // OK string. newInstance leaves the key out when dismissText is null, which is what
        // triggers this fallback.
        val ok = context?.getString(android.R.string.ok)
        arguments?.let {
            imageSrc = it.getInt(ARG_IMAGE_SRC)
            titleText = it.getString(ARG_TITLE_TEXT)
            bodyText = it.getString(ARG_BODY_TEXT)
            dismissText = it.getString(ARG_DISMISS_TEXT) ?: ok
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_completion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(imageSrc ?: 0)
        requireView().findViewById<TextView>(R.id.titleTextView).text = titleText
        requireView().findViewById<TextView>(R.id.bodyTextView).text = bodyText
        requireView().findViewById<Button>(R.id.dismissButton).text = dismissText
        // Closes the whole host activity rather than only removing this fragment.
        requireView().findViewById<Button>(R.id.dismissButton).setOnClickListener {
            activity?.finish()
        }
    }

    companion object {
        private const val ARG_IMAGE_SRC = "CompletionFragment.imageSrc"
        private const val ARG_TITLE_TEXT = "CompletionFragment.titleText"
        private const val ARG_BODY_TEXT = "CompletionFragment.bodyText"
        private const val ARG_DISMISS_TEXT = "CompletionFragment.dismissText"

        /**
         * Puts the values in the argument Bundle rather than in constructor parameters, because
         * the framework keeps arguments when it recreates the fragment.
         */
        fun newInstance(
                imageSrc: Int,
                titleText: String,
                bodyText: String,
                dismissText: String? = null
        ): CompletionFragment {
            return CompletionFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_IMAGE_SRC, imageSrc)
                    putString(ARG_TITLE_TEXT, titleText)
                    putString(ARG_BODY_TEXT, bodyText)
                    if (dismissText != null) {
                        putString(ARG_DISMISS_TEXT, dismissText)
                    }
                }
            }
        }
    }
}
