/*
 * Shows the user's CV screen and turns each state of the SpsVitaMenuStateMachine into screen
 * changes: a loading view, the record or an empty upload panel, error dialogs, navigation to other
 * screens, or the file chooser. The view's listeners and lifecycle callbacks only call methods on
 * the machine, and the machine's emitted state comes back through onChanged. Picking a PDF runs in
 * order through startFilesIntent, the permission callback if access is missing, the chooser, and
 * onActivityResult, which hands the picked URI and its display name to the machine. The email link
 * opens a prepared message to an address read from settings.
 */
package com.melvonix.sps.contractor.android.feature.cv.menu

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.utils.FilePickerUtils
import com.melvonix.sps.contractor.android.utils.emailIntent
import com.melvonix.sps.contractor.android.utils.getDisplayName
import com.melvonix.sps.contractor.android.view.spsvita.SpsVitaView
import com.google.android.material.button.MaterialButton

/**
 * Acts as the observer of its own state machine, so each new state is rendered in onChanged.
 */
class SpsVitaMenuFragment : BaseFragment(), Observer<SpsVitaMenuStateMachine.State> {

    companion object {
        /**
         * The two request codes tell onRequestPermissionsResult and onActivityResult callbacks of
         * this fragment apart.
         */
        private const val REQUEST_CODE_READ_EXTERNAL_PERMISSIONS = 1000
        private const val REQUEST_CODE_FILE_PICKER = 1001
    }

    /**
     * The first access gets the machine from the ViewModel store, so it outlives configuration
     * changes, and registers this fragment as its observer once. That access happens no later than
     * onStart.
     */
    private val stateMachine: SpsVitaMenuStateMachine by lazy {
        ViewModelProviders.of(this).get(SpsVitaMenuStateMachine::class.java).apply {
            observe(this@SpsVitaMenuFragment, this@SpsVitaMenuFragment)
        }
    }
    /**
     * Holds the chosen file's URI only between reading the chooser result and passing it to the
     * machine.
     */
    private var pickedFileUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sps_vita_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "My CV"

        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener {
            stateMachine.refresh()
        }

        val spsVitaView = requireView().findViewById<SpsVitaView>(R.id.spsVitaView)
        spsVitaView.setOnClickListener {
            stateMachine.showSpsVita()
        }

        val uploadButton = requireView().findViewById<MaterialButton>(R.id.uploadButton)
        uploadButton.setOnClickListener {
            stateMachine.showFilesPicker()
        }

        val defaultEmail = "cv@submissions.example"
        // The first setting under this key is used. With no setting, or a null value, the text
        // falls back to the default address.
        val emailSetting = OMUniverse.shared().settingsWithKey("cv_submission_email").firstOrNull()
        requireView().findViewById<TextView>(R.id.emailLinkTextView).text = emailSetting?.value ?: defaultEmail

        requireView().findViewById<TextView>(R.id.emailLinkTextView).setOnClickListener {
            // Nothing happens if the fragment is detached or emailIntent returns null.
            context?.also { context ->
                val emailAddress = requireView().findViewById<TextView>(R.id.emailLinkTextView).text.toString()
                val email = context.emailIntent(emailAddress, "CV Submission", "Please find attached the most updated CV for my account.")
                if(email != null) {
                    startActivity(email)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Each time the fragment becomes visible, the current state picks the next step. Start
        // begins loading, ShowingFilesPicker waits for onActivityResult, and any other state, such
        // as ShowingSpsVita after returning from the detail screen, calls back() so the machine
        // can leave it.
        when(stateMachine.state) {
            is SpsVitaMenuStateMachine.State.Start -> {
                stateMachine.start()
            }
            is SpsVitaMenuStateMachine.State.ShowingFilesPicker -> {
                // onActivityResult comes after onStart when returning from the chooser, so the
                // picked file is handled there.
            }
            else -> {
                stateMachine.back()
            }
        }
    }

    override fun onChanged(state: SpsVitaMenuStateMachine.State) {
        // States that arrive while detached are dropped, because every branch needs the activity
        // or the view.
        if(activity != null) {
            // Runs on every state change, before the new state is rendered.
            popFragmentStack()
            when (state) {
                is SpsVitaMenuStateMachine.State.Start -> {
                    // Do nothing
                }
                is SpsVitaMenuStateMachine.State.Loading -> {
                    showLoading()
                }
                is SpsVitaMenuStateMachine.State.Presenting -> {
                    // Stops the pull-to-refresh spinner that refresh() may have started.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false

                    val spsVitaRecord = state.item
                    // A null item means there is no record yet, so the empty upload panel is shown
                    // in place of the record view.
                    if(spsVitaRecord != null) {
                        requireView().findViewById<SpsVitaView>(R.id.spsVitaView).configure(spsVitaRecord)
                        requireView().findViewById<SpsVitaView>(R.id.spsVitaView).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.emptyUploadLayout).visibility = View.GONE
                    } else {
                        requireView().findViewById<SpsVitaView>(R.id.spsVitaView).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.emptyUploadLayout).visibility = View.VISIBLE
                    }

                    // The prompt appears only when both flags are true, for example right after a
                    // first upload succeeds. It cannot be cancelled by tapping outside, so the
                    // user must pick one of its two buttons.
                    if(state.isFirstTimeUpload && state.cvUploaded) {
                        AlertDialog.Builder(requireContext())
                            .setCancelable(false)
                            .setTitle("Success")
                            .setMessage("Your CV has been uploaded successfully. Would you like to update your availability?")
                            .setPositiveButton("Update Availability") {dialog, _ ->
                                stateMachine.showAvailabilityMenu()
                                dialog.dismiss()
                            }
                            .setNegativeButton("Close") {dialog, _ ->
                                dialog.dismiss()
                            }
                            .show()
                    }
                }
                is SpsVitaMenuStateMachine.State.Saving -> {
                    showLoading()
                }
                is SpsVitaMenuStateMachine.State.ShowingError -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    // Dismissing the error calls back() so the machine leaves ShowingError.
                    showError(state.error,
                        dismissAction = {
                            stateMachine.back()
                        })
                }
                is SpsVitaMenuStateMachine.State.ShowingSpsVita -> {
                    // The record id is passed to the destination as a string argument.
                    val action = SpsVitaMenuFragmentDirections.actionSpsVitaMenuFragmentToSpsVitaDetailFragment(state.item.id.toString())
                    Navigation.findNavController(requireView()).navigate(action)
                }
                is SpsVitaMenuStateMachine.State.ShowingFilesPicker -> {
                    // Entering this state is what opens the chooser. onStart leaves the state
                    // alone until the result arrives.
                    startFilesIntent()
                }
                is SpsVitaMenuStateMachine.State.ShowingSpsVitaForm -> {
                    val action = SpsVitaMenuFragmentDirections.actionSpsVitaMenuFragmentToSpsVitaFormFragment(state.item.id.toString())
                    Navigation.findNavController(requireView()).navigate(action)
                }
                is SpsVitaMenuStateMachine.State.Completed -> {
                    val action = SpsVitaMenuFragmentDirections.actionSpsVitaMenuFragmentToAvailabilityMenuFragment()
                    Navigation.findNavController(requireView()).navigate(action)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked. A denial, or an empty array when the request was
        // interrupted, does nothing more.
        when (grantResults.firstOrNull()) {
            PackageManager.PERMISSION_GRANTED -> {
                startFilesIntent()
            }
        }
    }

    /**
     * Without storage read access, this asks for it and returns. A grant then calls this method
     * again through onRequestPermissionsResult.
     */
    private fun startFilesIntent() {
        val activity = requireActivity()
        if(!FilePickerUtils.externalFilesPermissionsGranted(activity)) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_CODE_READ_EXTERNAL_PERMISSIONS)
        } else {
            // Asks for any openable content of PDF type and wraps the request in a chooser so the
            // user picks the source app.
            val intentGet = Intent(Intent.ACTION_GET_CONTENT, null)
            intentGet.type = "application/pdf"
            intentGet.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(Intent.createChooser(intentGet, "Upload file from..."), REQUEST_CODE_FILE_PICKER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results with other request codes are ignored.
        when(requestCode) {
            REQUEST_CODE_FILE_PICKER -> {
                // A cancelled pick, or a result with no URI, leaves pickedFileUri null, so the
                // machine goes back.
                if (resultCode == RESULT_OK) {
                    data?.data?.also {
                        pickedFileUri = it
                    }
                }
                // Back from the file picker: open the form for the picked file, or go back if none was picked
                pickedFileUri?.also {
                    // The name falls back to "Untitled File" when getDisplayName returns null.
                    val displayName = it.getDisplayName(requireContext())
                    stateMachine.showVitaForm(it, displayName ?: "Untitled File")
                    // Cleared so that a later result cannot reuse this file. Because also returns
                    // the non-null URI, the elvis branch with back() runs only when no URI was
                    // stored.
                    pickedFileUri = null
                } ?: stateMachine.back()
            }
        }
    }


}
