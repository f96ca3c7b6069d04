/*
 * Drives the CV form through a sealed set of states, each carrying the record it needs. Each
 * public method acts only from certain states and otherwise returns without change, so stray or
 * repeated clicks are ignored. start acts from Start or Presenting; uploadVita, showSpsVita and
 * dismiss act only from Presenting; back acts only from ShowingError or ShowingSpsVita. Every
 * change goes through setState, which the observing fragment renders.
 */
package com.melvonix.sps.contractor.android.feature.cv.form

import com.melvonix.firmament.filestorage.upload
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.firmament.statemachine.setState
import com.melvonix.sps.domain.model.SpsVita
import java.util.Date

class SpsVitaFormStateMachine: ObservableStateMachine<SpsVitaFormStateMachine.State>(State.Start) {

    sealed class State : FSMState {
        object Start : State()
        data class Presenting(val item: SpsVita) : State()
        data class Uploading(val item: SpsVita) : State()
        data class ShowingError(
            val error: Exception,
            val itemId: OMReference<SpsVita>
        ) : State()
        data class ShowingSpsVita(val item: SpsVita) : State()
        data class Completed(val isUpdated: Boolean) : State()
    }

    fun start(itemId: OMReference<SpsVita>) {
        when (this.state) {
            is State.Start, is State.Presenting -> {}
            else -> return
        }
        // If the reference does not resolve to an object, the state is left unchanged.
        itemId.actualObject?.let {
            setState(State.Presenting(it))
        }
    }

    // Saves the record first, then uploads its file.
    fun uploadVita() {
        when (this.state) {
            is State.Presenting -> {}
            else -> return
        }
        val item = (this.state as State.Presenting).item
        // Uploading is entered before the asynchronous work, so a second upload click finds no
        // Presenting state and returns early.
        setState(State.Uploading(item))
        item.modifiedAt = Date()
        item.save { _, saveError ->
            saveError?.let {
                // The error keeps only a reference to the record, which back() resolves again.
                setState(State.ShowingError(saveError, OMReference(item)))
                return@save
            }
            item.upload { _, _, uploadError ->
                uploadError?.let {
                    setState(State.ShowingError(uploadError, OMReference(item)))
                    return@upload
                }
                setState(State.Completed(true))
            }
        }
    }

    fun showSpsVita() {
        val item = (this.state as? State.Presenting)?.item ?: return
        setState(State.ShowingSpsVita(item))
    }

    fun back() {
        val error = (this.state as? State.ShowingError)
        if (error != null) {
            // If the reference no longer resolves, the form ends with Completed(false) instead of
            // returning to Presenting.
            error.itemId.actualObject?.let {
                setState(State.Presenting(it))
            } ?: run {
                setState(State.Completed(false))
            }
            return
        }
        val spsVita = (this.state as? State.ShowingSpsVita)
        if (spsVita != null) {
            setState(State.Presenting(spsVita.item))
            return
        }
    }

    /**
     * Acts only from Presenting; a dismiss during Uploading or while an error is shown does
     * nothing.
     */
    fun dismiss() {
        (this.state as? State.Presenting)?.let {
            setState(State.Completed(false))
        }
    }
}
