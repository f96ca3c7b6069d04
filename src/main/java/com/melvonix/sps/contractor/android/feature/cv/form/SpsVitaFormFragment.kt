/*
 * Shows a CV record on a form screen and lets the user upload it, leaving every decision to
 * SpsVitaFormStateMachine. The record id arrives as a string navigation argument and is handed to
 * the machine in onStart. Button and toolbar clicks call machine methods, and each state the
 * machine emits comes back through onChanged, which shows loading, an error or the record, or
 * navigates away. Apart from the parsed id, the fragment keeps no state of its own.
 */
package com.melvonix.sps.contractor.android.feature.cv.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.view.spsvita.SpsVitaView
import com.melvonix.sps.domain.model.SpsVita
import com.google.android.material.button.MaterialButton
import java.util.UUID

class SpsVitaFormFragment : BaseFragment(), Observer<SpsVitaFormStateMachine.State> {

    /**
     * The machine comes from a ViewModel provider scoped to this fragment. The fragment registers
     * itself as observer on first access, which happens in onStart when the state is read.
     */
    private val stateMachine: SpsVitaFormStateMachine by lazy {
        ViewModelProviders.of(this).get(SpsVitaFormStateMachine::class.java).apply {
            observe(this@SpsVitaFormFragment, this@SpsVitaFormFragment)
        }
    }

    private var spsVitaId: OMReference<SpsVita>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val safeArgs = SpsVitaFormFragmentArgs.fromBundle(it)
            // UUID.fromString throws IllegalArgumentException on a malformed id string, and
            // nothing here catches it. With no arguments, spsVitaId stays null and the machine is
            // never started.
            UUID.fromString(safeArgs.spsVitaId).let {
                spsVitaId = OMReference(it, SpsVita::class)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sps_vita_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }

        requireView().findViewById<SpsVitaView>(R.id.spsVitaView).setOnClickListener {
            stateMachine.showSpsVita()
        }

        requireView().findViewById<MaterialButton>(R.id.uploadButton).setOnClickListener {
            stateMachine.uploadVita()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            stateMachine.dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // A machine still in Start is started with the id. Any other state means an existing
        // machine, so back() is called: this turns ShowingError or ShowingSpsVita into Presenting,
        // for example on returning from the detail screen, and does nothing in other states.
        when(stateMachine.state) {
            is SpsVitaFormStateMachine.State.Start -> {
                spsVitaId?.let {
                    stateMachine.start(it)
                }
            } else -> {
                stateMachine.back()
            }
        }
    }

    override fun onChanged(state: SpsVitaFormStateMachine.State?) {
        // State changes that arrive while the fragment has no activity are ignored.
        if (activity != null) {
            popFragmentStack()

            // The trailing let makes this when an expression, so the compiler requires a branch
            // for null and for every State subtype.
            when(state) {
                null -> {}
                is SpsVitaFormStateMachine.State.Start -> {}
                is SpsVitaFormStateMachine.State.Uploading -> {
                    showLoading()
                }
                is SpsVitaFormStateMachine.State.Presenting -> {
                    requireView().findViewById<SpsVitaView>(R.id.spsVitaView).configure(state.item)
                    // The ?. skips hiding the modification time when the view has no such text
                    // view.
                    requireView().findViewById<SpsVitaView>(R.id.spsVitaView).modifiedAtTextView?.visibility =
                        View.GONE
                }
                is SpsVitaFormStateMachine.State.ShowingError -> {
                    // Dismissing the error calls back(), which gives Presenting, or
                    // Completed(false) if the record no longer resolves.
                    showError(state.error, dismissAction = { stateMachine.back() })
                }
                is SpsVitaFormStateMachine.State.ShowingSpsVita -> {
                    val navigation = requireView()
                    val destination = SpsVitaFormFragmentDirections
                        .actionSpsVitaFormFragmentToSpsVitaDetailFragment(
                            state.item.id.toString()
                        )
                    Navigation.findNavController(navigation).navigate(destination)
                }
                is SpsVitaFormStateMachine.State.Completed -> {
                    // Only a successful upload sets isUpdated, so the user is told only then. The
                    // dialog cannot be cancelled, so navigating up happens only through OK.
                    if (state.isUpdated) {
                        AlertDialog.Builder(requireContext())
                            .setCancelable(false)
                            .setTitle("Upload Completed!")
                            .setMessage("Your CV has been updated!")
                            .setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                                val navigation = requireView()
                                Navigation.findNavController(navigation).navigateUp()
                            }
                            .show()
                    } else {
                        val navigation = requireView()
                        Navigation.findNavController(navigation).navigateUp()
                    }
                }
            }.let {  }
        }
    }
}
