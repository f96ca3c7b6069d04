/*
 * Shows a single SpsVita document as a PDF, with the screen driven by the states of
 * SpsVitaDetailStateMachine. onCreate turns the navigation argument into a reference, and onStart
 * hands it to the state machine. Every state change then comes back through onChanged, which shows
 * a loading indicator, renders the item or navigates up. The toolbar's navigation button calls
 * dismiss, which turns Presenting into Completed, so onChanged leaves the screen.
 */
package com.melvonix.sps.contractor.android.feature.cv.detail

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.filestorage.download
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.domain.model.SpsVita
import com.github.barteksc.pdfviewer.PDFView
import java.util.UUID

class SpsVitaDetailFragment : BaseFragment(), Observer<SpsVitaDetailStateMachine.State> {
    /**
     * Scoped to this fragment through ViewModelProviders. The fragment registers itself as
     * observer, and as lifecycle owner, the first time this lazy value is read.
     */
    private val stateMachine by lazy {
        ViewModelProviders.of(this).get(SpsVitaDetailStateMachine::class.java)
            .also { it.observe(this, this) }
    }
    /**
     * Must be set before onStart reads it on a fresh machine. It is assigned only when arguments
     * are present.
     */
    private lateinit var spsVitaId: OMReference<SpsVita>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            val safeArgs = SpsVitaDetailFragmentArgs.fromBundle(args)
            // UUID.fromString throws IllegalArgumentException if the argument is not a well-formed
            // UUID.
            val uuid = UUID.fromString(safeArgs.spsVitaId)
            this.spsVitaId = OMReference(uuid, SpsVita::class)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sps_vita_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }
    }

    override fun onStart() {
        super.onStart()

        // Only a machine still at Start starts loading. A retained machine that has already moved
        // on gets back() instead, so an existing load or presentation is not restarted.
        if (stateMachine.state is SpsVitaDetailStateMachine.State.Start)
            this.stateMachine.refresh(this.spsVitaId)
        else
            this.stateMachine.back()
    }

    override fun onChanged(state: SpsVitaDetailStateMachine.State) {
        // Updates that arrive while the fragment has no activity are ignored.
        activity ?: return

        popFragmentStack()
        when (state) {
            is SpsVitaDetailStateMachine.State.Start -> {}
            is SpsVitaDetailStateMachine.State.Loading -> {
                showLoading()
            }
            is SpsVitaDetailStateMachine.State.Presenting -> {
                display(state.item)
            }
            is SpsVitaDetailStateMachine.State.Completed -> {
                // Reached only after dismiss() succeeds from Presenting.
                Navigation.findNavController(requireView()).navigateUp()
            }
            else -> { }
        }
    }

    private fun display(item: SpsVita) {
        // Uses a non-null assertion, so this assumes the view still exists when a Presenting state
        // arrives.
        this.view!!.findViewById<Toolbar>(R.id.toolbar).title = item.title

        // A Uri means the file is already available locally and can be loaded directly. Any other
        // value falls through to the download path.
        when (val uri = item.uri) {
            is Uri -> {
                this.view!!.findViewById<PDFView>(R.id.pdfView).fromUri(uri).load()
            }
            else -> {
                // No local URI yet, so fetch the file before showing it
                (item as OMFile).download { file, error ->
                    // A result that arrives after the view is gone is dropped.
                    val view = this.view ?: return@download
                    // When the download reports an error, the error is shown and nothing is
                    // rendered.
                    error?.let { showError(it); return@download }

                    view.findViewById<PDFView>(R.id.pdfView).fromFile(file).load()
                }
            }
        }
    }
}
