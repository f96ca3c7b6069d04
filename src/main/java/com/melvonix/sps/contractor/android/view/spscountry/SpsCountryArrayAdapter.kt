/*
 * Builds a flat ArrayAdapter of SpsCountry rows from a cell layout and a view holder class, and
 * turns each row selection into a call of an optional callback.
 */
package com.melvonix.sps.contractor.android.view.spscountry

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.ItemViewConfigurator
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsCountry
import kotlin.reflect.KClass

/**
 * Extension function for [SpsCountry] [ArrayAdapter] without common grouping
 */
fun ArrayAdapter.Companion.forSpsCountryList(
    items: Array<SpsCountry>,
    itemLayout: Int = R.layout.cell_sps_country,
    viewHolderClass: KClass<SpsCountryViewHolder> = SpsCountryViewHolder::class,
    selectAction: ((item: SpsCountry) -> Unit)? = null
): ArrayAdapter<SpsCountry> {
    // A null grouping key keeps every country in one ungrouped list.
    val groupedBy = null
    val itemViewConfigurator = ItemViewConfigurator(itemLayout, viewHolderClass)
    // The listener drops the position and passes only the item on; if selectAction is null,
    // selections do nothing.
    return ArrayAdapter(items, groupedBy, itemViewConfigurator, object : ArrayAdapter.OnItemSelectListener<SpsCountry> {
        override fun onSelect(item: SpsCountry, position: Int) {
            selectAction?.invoke(item)
        }
    })
}
