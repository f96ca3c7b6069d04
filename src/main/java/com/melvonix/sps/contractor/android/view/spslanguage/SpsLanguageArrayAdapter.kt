/*
 * Builds an ArrayAdapter of SpsLanguage items that defaults to the language cell layout and
 * SpsLanguageViewHolder, and turns the adapter's selection callback into an optional lambda that
 * receives only the chosen item.
 */
package com.melvonix.sps.contractor.android.view.spslanguage

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.ItemViewConfigurator
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsLanguage
import kotlin.reflect.KClass

/**
 * Factory function: builds an ArrayAdapter<SpsLanguage> wired to SpsLanguageViewHolder.
 */
fun ArrayAdapter.Companion.forSpsLanguageList(
    items: Array<SpsLanguage>,
    itemLayout: Int = R.layout.cell_sps_language,
    viewHolderClass: KClass<SpsLanguageViewHolder> = SpsLanguageViewHolder::class,
    selectAction: ((SpsLanguage) -> Unit)? = null
): ArrayAdapter<SpsLanguage> {
    return ArrayAdapter(
        items = items,
        itemViewConfigurator = ItemViewConfigurator(
            layout = itemLayout,
            viewClass = viewHolderClass
        ),
        selectionListener = object : ArrayAdapter.OnItemSelectListener<SpsLanguage> {
            override fun onSelect(item: SpsLanguage, position: Int) {
                // If selectAction is null, taps are ignored. The position is dropped, so callers
                // that need the index must look the item up in items.
                selectAction?.invoke(item)
            }
        }
    )
}
