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
        val titles = languages.value ?: arrayListOf<String>()
        // Blank titles are never stored or removed.
        if (data.isNotBlank()) {
            titles.add(data)
        }
        // The list is changed in place, so it is reassigned to notify observers.
        languages.value = titles
    }

    /**
     * Remove a language title from array
     *
     * @param data
     */
    fun remove(data: String) {
        val titles = languages.value ?: arrayListOf<String>()
        if (data.isNotBlank()) {
            titles.remove(data)
        }
        languages.value = titles
    }

    /**
     * Update the whole array
     *
     * @param data
     */
    fun update(data: List<String>) {
        val titles = languages.value ?: arrayListOf<String>()
        titles.clear()
        // Blank titles are dropped here too: the profile form gives [""] for an empty field.
        titles.addAll(data.filter { it.isNotBlank() })
        languages.value = titles
    }

}
