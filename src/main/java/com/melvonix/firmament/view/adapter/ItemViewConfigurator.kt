/*
 * Pairs a layout resource id with a view-holder class, plus an optional extra hook that receives
 * the View and an Int.
 */
package com.melvonix.firmament.view.adapter

import android.view.View
import com.melvonix.firmament.view.ModelViewHolder
import kotlin.reflect.KClass

data class ItemViewConfigurator<T, ViewHolder : ModelViewHolder<T>>(val layout: Int, val viewClass: KClass<ViewHolder>, val additionalConfiguration: ((View, Int) -> Unit)? = null)
