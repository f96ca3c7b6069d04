/*
 * Builds an ArrayAdapter of job offers, optionally grouped by a property of the offer, and
 * forwards each row selection to an optional callback. A second extension wraps that adapter in a
 * DataAdapterDecorator whose header is built from a layout and SpsJobOfferSummaryViewHolder. To
 * get a list with a header, call forSpsJobOffers first and then call decoratedWithHeader on its
 * result.
 */
package com.melvonix.sps.contractor.android.view.spsjoboffer

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.ItemViewConfigurator
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsJobOffer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

fun ArrayAdapter.Companion.forSpsJobOffers(
    items: Array<SpsJobOffer>,
    itemLayout: Int = R.layout.cell_sps_job_offer,
    viewHolderClass: KClass<SpsJobOfferViewHolder> = SpsJobOfferViewHolder::class,
    groupedBy: KProperty1<SpsJobOffer, *>? = null,

    /**
     * Optional callback on select action
     */
    selectAction: ((SpsJobOffer) -> Unit)? = null
): ArrayAdapter<SpsJobOffer> = ArrayAdapter(
    items,
    groupedBy,
    ItemViewConfigurator(itemLayout, viewHolderClass),
    object: ArrayAdapter.OnItemSelectListener<SpsJobOffer> {
        override fun onSelect(item: SpsJobOffer, position: Int) {
            // Only the offer reaches the callback, because the row position is dropped.
            selectAction?.invoke(item)
        }
    }
)

/**
 * Decorate adapter with a header like summary view
 */
fun ArrayAdapter<SpsJobOffer>.decoratedWithHeader(
    layout: Int = R.layout.cell_sps_job_offer_header,
    viewClass: KClass<SpsJobOfferSummaryViewHolder> = SpsJobOfferSummaryViewHolder::class
) = DataAdapterDecorator(this, DecoratorViewConfigurator(layout, viewClass))
