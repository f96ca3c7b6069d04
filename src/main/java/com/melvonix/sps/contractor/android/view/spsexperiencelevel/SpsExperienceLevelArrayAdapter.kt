/*
 * Builds an ArrayAdapter over an array of experience levels, with each row inflated from an
 * overridable layout and bound by an overridable view holder class. The adapter is created with no
 * grouping, and its select listener passes the chosen level to the optional callback.
 */
package com.melvonix.sps.contractor.android.view.spsexperiencelevel

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.ItemViewConfigurator
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.domain.model.SpsExperienceLevel
import kotlin.reflect.KClass

fun ArrayAdapter.Companion.forSpsExperienceLevelList(
    items: Array<SpsExperienceLevel>,
    itemLayout: Int = R.layout.cell_sps_experience_level,
    viewHolderClass: KClass<SpsExperienceLevelViewHolder> = SpsExperienceLevelViewHolder::class,

    /**
     * Optional callback on select action
     */
    selectAction: ((SpsExperienceLevel) -> Unit)? = null
): ArrayAdapter<SpsExperienceLevel> = ArrayAdapter(
    items,
    null,
    ItemViewConfigurator(itemLayout, viewHolderClass),
    object: ArrayAdapter.OnItemSelectListener<SpsExperienceLevel> {
        override fun onSelect(item: SpsExperienceLevel, position: Int) {
            // The position is dropped, and when no callback was given, a selection reaches this
            // listener and does nothing.
            selectAction?.invoke(item)
        }
    }
)
