package com.melvonix.firmament.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.searchable.Searchable
import com.melvonix.firmament.view.ModelViewHolder
import kotlin.reflect.KProperty1
import kotlin.reflect.full.primaryConstructor

/**
 * Generic ArrayAdapter that can be used by the ViewHolder
 */
open class ArrayAdapter<Model>(
    items: Array<Model>,
    groupedBy: KProperty1<Model, *>? = null,
    private val itemViewConfigurator: ItemViewConfigurator<Model, out ModelViewHolder<Model>>,
    private var selectionListener: OnItemSelectListener<Model>? = null
): RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataAdapterProtocol, SearchableDataAdapterProtocol {
    /**
     * Check for allowMultipleSelection in selectItem if already selected
     */
    var allowMultipleSelection = false

    /**
     * Filtering reads this on every call, and setting it sends no notification.
     */
    override var searchQuery: String? = null

    /**
     * Create different sections to separate a set of items
     */
    private var sections: List<DataAdapterProtocol.Section<Model>>

    /**
     * Contains filter function using searchable model as qualification
     */
    open var filterFunction: (query: String, model: Model?) -> Boolean = { query, item ->
        (item as? Searchable)?.searchIndex()?.contains(query.lowercase()) ?: false
    }

    /**
     * List of selected items
     */
    val selectedItems: MutableList<Model> = mutableListOf()

    /**
     * Property used to group the items into sections
     */
    private var sectionGroupBy: KProperty1<Model, *>? = null

    init {
        // Must be set before sectionsFromItems runs, because it decides whether items are grouped.
        this.sectionGroupBy = groupedBy
        this.sections = sectionsFromItems(items)
    }

    /**
     * If there is an initial search query, filter the objects with this search query.
     */
    private fun getFilteredSections(): List<DataAdapterProtocol.Section<Model>> {
        // An empty query counts as no query, so all sections are returned unfiltered. The filter
        // is recomputed on every call.
        val query = searchQuery?.let { if (it.isEmpty()) null else it }

        return query?.let {
            sections.map { section ->
                DataAdapterProtocol.Section(section.items.filter { item ->
                    filterFunction(it, item)
                })
            }.filter {
                // Sections left empty by the filter are dropped, so section indices shift while a
                // query is active.
                it.items.isNotEmpty()
            }
        } ?: sections
    }

    /**
     * If there is no grouping, it initialize the current set of objects as one section.
     * Otherwise, it will separate the current set of objects as different sets of sections.
     */
    private fun sectionsFromItems(items: Array<Model>): List<DataAdapterProtocol.Section<Model>> {
        val sections = mutableListOf<DataAdapterProtocol.Section<Model>>()

        if (sectionGroupBy != null) {
            // groupBy keeps keys in first-seen order and puts null keys in a single group. For
            // example, keys A, B, A give sections [A, A] and [B].
            sections.addAll(items.groupBy {
                sectionGroupBy?.get(it)
            }.map {
                DataAdapterProtocol.Section(it.value)
            })
        } else {
            // Without grouping there is always exactly one section, even when there are no items.
            sections.add(DataAdapterProtocol.Section(items.toList()))
        }

        return sections
    }

    /**
     * Please call to set a new set of items
     */
    fun setItems(items: Array<Model>) {
        sections = sectionsFromItems(items)
        // The sections are rebuilt entirely. selectedItems is kept as it is.
        notifyDataSetChanged()
    }

    override fun sectionCount(): Int {
        return getFilteredSections().size
    }

    override fun itemCount(section: Int): Int {
        return getFilteredSections()[section].items.size
    }

    override fun <Model> section(position: Int): DataAdapterProtocol.Section<Model> {
        var section: DataAdapterProtocol.Section<Model>? = null
        var currentItem = 0

        // Only a position at the start of a section matches; otherwise the first section is used
        for (index in 0 until getFilteredSections().size) {
            if (currentItem == position) {
                section = getFilteredSections()[index] as? DataAdapterProtocol.Section<Model>
                break
            }
            currentItem += getFilteredSections()[index].items.size
        }

        // Falls back to the first filtered section, or the first section when the query leaves
        // none. When grouping with no items, sections is empty and first() throws.
        return section ?: (getFilteredSections().firstOrNull() ?: sections.first()) as DataAdapterProtocol.Section<Model>
    }

    /**
     * Position is a flat index across the filtered sections. With sizes 2 and 3, position 3 is the
     * second item of the second section.
     */
    override fun <Model> model(position: Int): Model {
        return getFilteredSections().flatMap {
            it.items
        }[position] as Model
    }

    override fun <Model> positionForItem(item: Model): Int {
        // Returns -1 when the item is absent or filtered out.
        return getFilteredSections().flatMap { it.items }.indexOf<Any?>(item)
    }

    /**
     * Return the item count within all sections
     */
    override fun getItemCount() : Int {
        return getFilteredSections().flatMap { it.items }.size
    }

    /**
     * Create viewholder to display the detailed information of the data of the corresponding data object
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflate the Adapter view defined in itemViewConfigurator
        val view = LayoutInflater
            .from(parent.context)
            .inflate(itemViewConfigurator.layout, parent,false)

        // Called positionally, so the view class's primary constructor must take (View,
        // OnItemSelectListener) in that order.
        val viewHolderConstructor = itemViewConfigurator.viewClass.primaryConstructor
        val viewHolder = viewHolderConstructor?.call(view, object: OnItemSelectListener<Model> {
            override fun onSelect(item: Model, position: Int) {
                // Selection is updated before the external listener runs, so selectedItems already
                // reflects the click.
                this@ArrayAdapter.selectItem(item)
                selectionListener?.onSelect(item, positionForItem(item))
            }
        })

        return if (viewHolder != null) {
            viewHolder
        } else {
            throw Exception("Unable to construct ViewHolder of type ${itemViewConfigurator.viewClass.simpleName}")
        }
    }

    /**
     * Bind the actual data of the data object to the viewholder in order to be displayed properly
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        model<Model>(position)?.let { model ->
            (holder as? ModelViewHolder<Model>)?.let {
                it.configure(model, selectedItems.contains(model))
            }

            itemViewConfigurator.additionalConfiguration?.let {
                it(holder.itemView, position)
            }
        }
    }

    /**
     * Add item to the list of selected items
    */
    fun selectItem(item: Model) {
        var itemToBeRemoved: Model? = null
        // A repeated tap deselects only in multiple mode. In single mode the same item is removed
        // and then added back.
        if (selectedItems.contains(item) && allowMultipleSelection) {
            selectedItems.remove(item)
            itemToBeRemoved = item
        } else {
            // Clear all selected items if the adapter doesn't allow multiple selction
            if (!allowMultipleSelection) {
                itemToBeRemoved = selectedItems.firstOrNull()
                selectedItems.remove(itemToBeRemoved)
            }
            selectedItems.add(item)
        }

        // Both the previously selected row and the new row are rebound.
        itemToBeRemoved?.let { notifyItemChanged(positionForItem(it)) }
        notifyItemChanged(positionForItem(item))
    }

    /**
     * Listener that will perform the event when item is selected upon clicking the
     * underlying item from the viewholder
     */
    interface OnItemSelectListener<Model> {
        fun onSelect(item: Model, position: Int)
    }

    /**
     * Empty so that extensions can be declared on ArrayAdapter.Companion.
     */
    companion object
}
