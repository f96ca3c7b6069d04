/*
 * Presents several data adapters as one RecyclerView adapter, with their rows laid end to end in
 * array order. A flat position or section index is resolved by walking the children and
 * subtracting the rows or sections of the children before it, so each child sees only local
 * indexes. View types are renumbered per child into one shared range in getItemViewType.
 * onCreateViewHolder reads that map back, so RecyclerView must ask for a row's type before it
 * creates that row's holder.
 */
package com.melvonix.firmament.view.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

open class CompositeDataAdapter(
    dataAdapters: List<DataAdapterProtocol>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataAdapterProtocol, SearchableDataAdapterProtocol {
    /**
     * Maps each child's own view type to the composite type given to RecyclerView. Entries are
     * added lazily, one at a time, in getItemViewType.
     */
    private val viewTypeMap: HashMap<DataAdapterProtocol, HashMap<Int, Int>> = hashMapOf()

    val dataAdapters: Array<DataAdapterProtocol> = dataAdapters.toTypedArray()

    /**
     * The getter reads the first searchable child and throws if no child is searchable. The setter
     * writes the query to every searchable child.
     */
    override var searchQuery: String?
        get() =
            dataAdapters.first { it is SearchableDataAdapterProtocol }
                .let { it as SearchableDataAdapterProtocol }
                .searchQuery
        set(value) =
            dataAdapters.filterIsInstance(SearchableDataAdapterProtocol::class.java)
                .forEach { it.searchQuery = value }

    override fun sectionCount() =
        dataAdapters.sumOf { dataAdapter -> dataAdapter.sectionCount() }

    /**
     * Example: with children of 2 and 3 sections, section 3 falls in the second child as its local
     * section 1.
     */
    override fun itemCount(section: Int) = dataAdapterForSection(section).itemCount(internalSectionOffset(section))

    override fun <Model> section(position: Int) =
        dataAdapterForSection(position)
            .section<Model>(internalSectionOffset(position))

    override fun <Model> model(position: Int) = dataAdapterForPosition(position).model<Model>(internalPositionOffset(position))

    /**
     * Adds the rows of the earlier children to a child's local index. A match at local index 1
     * after a 3-row first child returns 4. Returns -1 when no child has the item.
     */
    override fun <Model> positionForItem(item: Model): Int {
        var totalItems = 0
        dataAdapters.forEach {
            it.positionForItem<Model>(item).let { idx ->
                if (idx != -1) {
                    return totalItems + idx
                } else {
                    totalItems += totalItems(it)
                }
            }
        }
        return -1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        dataAdapters.forEach { dataAdapter ->
            val typeMap: HashMap<Int, Int> = viewTypeMap[dataAdapter] ?: hashMapOf()
            if (typeMap.containsValue(viewType)) {
                return (dataAdapter as RecyclerView.Adapter<*>).onCreateViewHolder(parent, internalViewTypeOffset(viewType))
            }
        }
        // A type found in no child's map goes unchanged to the first child.
        return (dataAdapters.first() as RecyclerView.Adapter<*>).onCreateViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int =
        dataAdapters.sumOf { dataAdapter ->
            (dataAdapter as? RecyclerView.Adapter<*>)?.itemCount ?: totalItems(dataAdapter)
        }

    /**
     * Example: the first child reports type 0 and gets composite 0. The second child then reports
     * its own type 0, finds no entry, and gets 1, the number of entries so far. Only this method
     * adds entries, one per call, so composite types stay distinct.
     */
    override fun getItemViewType(position: Int): Int {
        val dataAdapter = dataAdapterForPosition(position)
        val viewType = (dataAdapter as RecyclerView.Adapter<*>).getItemViewType(internalPositionOffset(position))
        val typeMap = viewTypeMap[dataAdapter] ?: hashMapOf()
        if (typeMap[viewType] == null) {
            val newViewType = dataAdapters.sumOf { this.viewTypeMap[it]?.size ?: 0 }
            typeMap[viewType] = newViewType
            this.viewTypeMap[dataAdapter] = typeMap
        }
        return typeMap[viewType] ?: 0
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val dataAdapter = dataAdapterForPosition(position)
        (dataAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, internalPositionOffset(position))
    }

    /**
     * Uses RecyclerView's count when the child is an adapter, otherwise the sum of its sections'
     * item counts.
     */
    private fun totalItems(dataAdapter: DataAdapterProtocol) =
        (dataAdapter as? RecyclerView.Adapter<*>)?.itemCount ?: (0 until dataAdapter.sectionCount()).sumOf { dataAdapter.itemCount(it) }

    /**
     * Reverses the mapping: returns the child type whose composite value equals viewType, or 0 if
     * none does.
     */
    private fun internalViewTypeOffset(viewType: Int): Int {
        dataAdapters.forEach { dataAdapter ->
            val typeMap = viewTypeMap[dataAdapter] ?: hashMapOf()
            if (typeMap.containsValue(viewType)) {
                val filteredMap =
                    typeMap.filter { (_, value) ->
                        value == viewType
                    }
                return filteredMap.keys.first()
            }
        }
        return 0
    }

    /**
     * Example: with children of 3 and 2 rows, position 4 passes the first child (3 > 4 is false)
     * and becomes local position 1 of the second. A position past all rows is returned unchanged.
     */
    private fun internalPositionOffset(position: Int): Int {
        var totalItems = 0
        for (dataAdapter: DataAdapterProtocol in dataAdapters) {
            if (totalItems + totalItems(dataAdapter) > position) {
                return position - totalItems
            }
            totalItems += totalItems(dataAdapter)
        }
        return position
    }

    private fun internalSectionOffset(section: Int): Int {
        var totalSections = 0
        for (dataAdapter: DataAdapterProtocol in dataAdapters) {
            if (section < totalSections + dataAdapter.sectionCount()) {
                return section - totalSections
            }
            totalSections += dataAdapter.sectionCount()
        }
        return section
    }

    private fun dataAdapterForSection(section: Int): DataAdapterProtocol {
        var totalSections = 0
        for (dataAdapter: DataAdapterProtocol in dataAdapters) {
            if (section < totalSections + dataAdapter.sectionCount()) {
                return dataAdapter
            }
            totalSections += dataAdapter.sectionCount()
        }
        // An out-of-range section falls back to the first child, which internalSectionOffset pairs
        // with the unchanged index.
        return dataAdapters.first()
    }

    private fun dataAdapterForPosition(position: Int): DataAdapterProtocol {
        var totalViews = 0
        for (dataAdapter: DataAdapterProtocol in dataAdapters) {
            val containsPosition = totalViews + totalItems(dataAdapter) > position
            if (containsPosition) {
                return dataAdapter
            }
            totalViews += totalItems(dataAdapter)
        }
        return dataAdapters.first()
    }
}
