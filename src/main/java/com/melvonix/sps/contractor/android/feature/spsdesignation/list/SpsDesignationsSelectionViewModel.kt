/*
 * Keeps the selected designation references in a LiveData list. add, remove and update each take
 * the current list, or a new empty one if none is set yet. They change that list and then assign
 * it back to value, so observers are notified after every call.
 */
package com.melvonix.sps.contractor.android.feature.spsdesignation.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.sps.domain.model.SpsDesignation

class SpsDesignationsSelectionViewModel : ViewModel() {
    val designations = MutableLiveData<ArrayList<OMReference<SpsDesignation>>>()

    fun add(data: OMReference<SpsDesignation>) {
        // The existing ArrayList is changed in place, so any observer still holding the previous
        // value sees the change too.
        val designations = designations.value ?: arrayListOf()
        designations.add(data)
        this.designations.value = designations
    }

    fun remove(data: OMReference<SpsDesignation>) {
        val designations = designations.value ?: arrayListOf()
        // Only the first equal reference is removed. Removing an absent reference leaves the list
        // as it was but still notifies observers.
        designations.remove(data)
        this.designations.value = designations
    }

    fun update(data: List<OMReference<SpsDesignation>>) {
        val designations = designations.value ?: arrayListOf()
        designations.clear()
        designations.addAll(data)
        this.designations.value = designations
    }

}
