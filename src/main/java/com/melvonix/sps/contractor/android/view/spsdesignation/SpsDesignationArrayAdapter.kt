/*
 * Builds an ArrayAdapter of SpsDesignation rows, which can be grouped by one property. It can also
 * wrap that adapter in a DataAdapterDecorator whose header view gets the designations as a list.
 * Row selections are forwarded to an optional callback.
 */
package com.melvonix.sps.contractor.android.view.spsdesignation

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.ItemViewConfigurator
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsDesignation
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * Extension function for [SpsDesignation] [ArrayAdapter] with optional grouping
 */
fun ArrayAdapter.Companion.forSpsDesignationList(
    items: Array<SpsDesignation>,
    itemLayout: Int = R.layout.cell_sps_designation,
    viewHolderClass: KClass<SpsDesignationViewHolder> = SpsDesignationViewHolder::class,
    selectAction: ((item: SpsDesignation) -> Unit)? = null,
    groupedBy: KProperty1<SpsDesignation, *>? = null
): ArrayAdapter<SpsDesignation> {
    // The configurator pairs the row layout with the class used to hold each row.
    val itemViewConfigurator = ItemViewConfigurator(itemLayout, viewHolderClass)
    // groupedBy is passed through unchanged, so null gives one flat list and a property such as
    // category groups rows by its value. The listener drops the position; with a null
    // selectAction, selections do nothing.
    return ArrayAdapter(items, groupedBy, itemViewConfigurator,
        object : ArrayAdapter.OnItemSelectListener<SpsDesignation> {
            override fun onSelect(item: SpsDesignation, position: Int) {
                selectAction?.invoke(item)
            }
        })
}

/**
 * Extension function to wrap the adapter in a [DataAdapterDecorator] with a header
 */
fun ArrayAdapter<SpsDesignation>.decoratedWithHeader(
    layout: Int = R.layout.cell_sps_designation_header,
    viewClass: KClass<SpsDesignationSummaryViewHolder> = SpsDesignationSummaryViewHolder::class
): DataAdapterDecorator<SpsDesignation> {
    // The decorator wraps this adapter, and its header uses the given layout and
    // SpsDesignationSummaryViewHolder by default.
    return DataAdapterDecorator(this,
        DecoratorViewConfigurator(layout, viewClass))
}
