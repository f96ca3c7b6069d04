package com.melvonix.sps.contractor.android.feature.spslanguage.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SpsLanguagesSelectionViewModel : ViewModel() {

    /**
     * The value stays null until the first add, remove or update, and each of them creates the
     * list on demand.
     */
    val languages = MutableLiveData<ArrayList<String>>()

    /**
     * Add a a new language title to array
     *
     * @param data
     */
    fun add(data: String) {
        val size = languages.value ?: arrayListOf<String>()
        // Blank titles are never stored or removed.
        if (data.isNotBlank()) {
            size.add(data)
        }
        // The list is changed in place, so it is reassigned to notify observers.
        languages.value = size
    }

    /**
     * Remove a language title from array
     *
     * @param data
     */
    fun remove(data: String) {
        val size = languages.value ?: arrayListOf<String>()
        if (data.isNotBlank()) {
            size.remove(data)
        }
        languages.value = size
    }

    /**
     * Update the whole array
     *
     * @param data
     */
    fun update(data: List<String>) {
        val size = languages.value ?: arrayListOf<String>()
        size.clear()
        // Blank titles are dropped here too: the profile form gives [""] for an empty field.
        size.addAll(data.filter { it.isNotBlank() })
        languages.value = size
    }

}
