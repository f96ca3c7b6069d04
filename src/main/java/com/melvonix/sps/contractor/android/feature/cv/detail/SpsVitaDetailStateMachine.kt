/*
 * Tracks the loading of one SpsVita through the sealed State values. refresh either presents an
 * already-resolved object at once or enters Loading and starts an asynchronous load. The load
 * callback then goes to success or fail. Both of those act only while the state is still Loading,
 * so a late result is dropped once the state has moved on.
 */
package com.melvonix.sps.contractor.android.feature.cv.detail

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.statemachine.FSMState
import com.melvonix.firmament.statemachine.ObservableStateMachine
import com.melvonix.sps.domain.model.SpsVita

class SpsVitaDetailStateMachine(): ObservableStateMachine<SpsVitaDetailStateMachine.State>(State.Start) {

    fun refresh(itemId: OMReference<SpsVita>) {
        // Because refresh acts only at Start, repeated calls from onStart cannot start a second
        // load.
        if (state !is State.Start) return
        // A reference that already holds its object skips Loading entirely.
        itemId.actualObject?.let{
            this.state = State.Presenting(it)
            return
        }

        this.state = State.Loading(itemId)

        itemId.load { item, error ->
            item?.let {
                this.success(it)
            } ?: run {
                // This assumes load always reports an error whenever the item is null.
                this.fail(error!!)
            }
        }
    }

    private fun success(spsVita: SpsVita) {
        if (state !is State.Loading) return

        this.state = State.Presenting(spsVita)
    }

    private fun fail(error: Exception) {
        (state as? State.Loading)?.let {
            // Keeps the itemId so the error state still knows which item failed.
            this.state = State.ShowingError(error, it.itemId)
        }
    }

    fun back() {
    }

    fun dismiss() {
        // Only a presented item can be dismissed; from any other state this does nothing.
        if (state !is State.Presenting) return

        this.state = State.Completed
    }

    sealed class State : FSMState {
        object Start : State()

        data class Loading(val itemId: OMReference<SpsVita>) : State()
        data class ShowingError(val error: Exception, val itemId: OMReference<SpsVita>) : State()

        data class Presenting(
            val item: SpsVita
        ) : State()

        object Completed : State()
    }
}
