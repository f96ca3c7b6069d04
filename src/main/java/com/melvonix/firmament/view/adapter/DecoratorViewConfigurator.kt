/*
 * Pairs a layout resource id with the view-holder class used for summary rows.
 */
package com.melvonix.firmament.view.adapter

import com.melvonix.firmament.view.ModelSummaryViewHolder
import kotlin.reflect.KClass

data class DecoratorViewConfigurator<T, ViewHolder : ModelSummaryViewHolder<T>>(val layout: Int, val viewClass: KClass<ViewHolder>)
