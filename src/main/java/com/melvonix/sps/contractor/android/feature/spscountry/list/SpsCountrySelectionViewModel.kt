/*
 * Holds the chosen country title as observable data; it stays empty until update is called.
 */
package com.melvonix.sps.contractor.android.feature.spscountry.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SpsCountrySelectionViewModel : ViewModel() {

    val country: MutableLiveData<String> = MutableLiveData()

    fun update(data: String) {
        country.value = data
    }
}
