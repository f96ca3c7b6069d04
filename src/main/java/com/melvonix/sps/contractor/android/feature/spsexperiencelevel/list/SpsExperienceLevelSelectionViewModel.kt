/*
 * Holds the chosen experience level as a String in LiveData, so every observer of this ViewModel
 * sees each update.
 */
package com.melvonix.sps.contractor.android.feature.spsexperiencelevel.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SpsExperienceLevelSelectionViewModel: ViewModel() {

    val experienceLevel = MutableLiveData<String>()

    fun update(data: String) {
        experienceLevel.value = data
    }
}
