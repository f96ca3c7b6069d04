package com.melvonix.firmament.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Display the summarized data of the corresponding DataObject
 */
abstract class ModelSummaryViewHolder<T> (itemView: View) : RecyclerView.ViewHolder(itemView), ViewProtocol<List<T>>
