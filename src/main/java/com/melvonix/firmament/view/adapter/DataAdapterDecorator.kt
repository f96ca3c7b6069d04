/*
 * Wraps one data adapter and adds an optional header row before every section and an optional
 * footer row after it. A flat list of row kinds drives counting, view types and the mapping from a
 * row to the wrapped adapter's item index. That list is rebuilt from the wrapped adapter's counts
 * on every access. The mapping subtracts the header and footer rows that come before a row. Header
 * and footer holders are built by reflection from a configurator's layout and view class, then
 * bound with the items of their section.
 */
package com.melvonix.firmament.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.firmament.view.ModelSummaryViewHolder
import com.melvonix.firmament.view.ModelViewHolder

import kotlin.reflect.full.primaryConstructor

/**
 * DataAdapter wrapper (Decorator) that helps you incorporate header and footer views for each section.
 *
 * DataAdapterDecorator conforms to:
 *     - `DataAdapterProtocol`
 *     - `SearchableDataAdapterProtocol`
 */
open class DataAdapterDecorator<Model> constructor(
    dataAdapter: DataAdapterProtocol,
    private val headerViewConfigurator: DecoratorViewConfigurator<Model, out ModelSummaryViewHolder<Model>>? = null,
    private val footerViewConfigurator: DecoratorViewConfigurator<Model, out ModelSummaryViewHolder<Model>>? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataAdapterProtocol, SearchableDataAdapterProtocol {
    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_FOOTER = 2
    }

    private val wrappedAdapter: DataAdapterProtocol = dataAdapter

    /**
     * Forwarded only when the wrapped adapter is an ArrayAdapter. Otherwise the getter returns
     * null and the setter does nothing.
     */
    override var searchQuery: String?
        get() = (wrappedAdapter as? ArrayAdapter<*>)?.searchQuery
        set(value) {
            (wrappedAdapter as? ArrayAdapter<*>)?.searchQuery = value
        }

    /**
     * Example: two sections of 2 and 1 items, with both configurators set, give [header, item,
     * item, footer, header, item, footer], 7 rows.
     */
    private val viewTypes: List<Int>
        get() {
            val result = mutableListOf<Int>()
            repeat(wrappedAdapter.sectionCount()) { sectionIndex ->
                if (this.headerViewConfigurator != null) {
                    result.add(VIEW_TYPE_HEADER)
                }
                repeat(wrappedAdapter.itemCount(sectionIndex)) { result.add(VIEW_TYPE_ITEM) }
                if (this.footerViewConfigurator != null) {
                    result.add(VIEW_TYPE_FOOTER)
                }
            }
            return result
        }

    override fun sectionCount() = wrappedAdapter.sectionCount()

    override fun itemCount(section: Int) = wrappedAdapter.itemCount(section)

    /**
     * Example with the rows above: position 5 passes section 0 (5 < 4 is false), then falls in
     * section 1 (5 < 2 + 2 + 3). The wrapped adapter receives 2, the number of items before that
     * section, not the section index.
     */
    override fun <Model> section(position: Int): DataAdapterProtocol.Section<Model> {
        var totalItems = 0
        var offset = 0
        for (sectionIndex in 0 until wrappedAdapter.sectionCount()) {
            // True for any row of this section: header, items or footer.
            val sectionRows = wrappedAdapter.itemCount(sectionIndex) + listOfNotNull(headerViewConfigurator, footerViewConfigurator).size
            if (position < (totalItems + offset + sectionRows)) {
                return wrappedAdapter.section(totalItems)
            }
            if (this.headerViewConfigurator != null) {
                // header view
                offset++
            }
            totalItems += wrappedAdapter.itemCount(sectionIndex)
            if (this.footerViewConfigurator != null) {
                // footer view
                offset++
            }
        }
        // Reached when position is past the last row.
        throw Exception("Cannot find Section at view position $position in list with $itemCount")
    }

    override fun <Model> model(position: Int): Model? {
        val viewType = viewTypes[position]
        if (viewType != VIEW_TYPE_ITEM) return null
        // Example: position 5 has 3 header or footer rows before it, so wrapped item 2 is
        // returned.
        val offset = viewTypes.subList(0, position).count { it != VIEW_TYPE_ITEM }
        return wrappedAdapter.model(position - offset)
    }

    /**
     * Returns the wrapped adapter's item index, with header and footer rows left out, not the row
     * index in viewTypes.
     */
    override fun <Model> positionForItem(item: Model): Int {
        var offset = 0
        for ((index, type) in viewTypes.withIndex()) {
            if (type != VIEW_TYPE_ITEM) {
                offset++
            } else {
                if (wrappedAdapter.model<Model>(index - offset) == item) {
                    return index - offset
                }
            }
        }
        return -1
    }

    override fun getItemViewType(position: Int) = viewTypes[position]

    override fun getItemCount() = viewTypes.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        // Item rows reach the wrapped adapter as type 0, so it never sees its own view types here.
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                (wrappedAdapter as? RecyclerView.Adapter<RecyclerView.ViewHolder>)
                    ?.onCreateViewHolder(parent, viewType) ?: throw Exception("Unable to construct ViewHolder")
            }
            VIEW_TYPE_HEADER -> {
                // The header type only appears in viewTypes when headerViewConfigurator is
                // set.
                val configurator = headerViewConfigurator ?: throw NullPointerException("HeaderViewConfigurator must not be null to support header views")
                // The view is inflated without attaching it, because RecyclerView attaches the
                // holder's view itself. The view class's primary constructor must accept that
                // single view.
                val layoutView = LayoutInflater.from(parent.context).inflate(configurator.layout, parent, false)
                configurator.viewClass.primaryConstructor?.call(layoutView)
                    ?: throw Exception("Unable to construct header ViewHolder of type ${configurator.viewClass.simpleName}")
            }
            VIEW_TYPE_FOOTER -> {
                val configurator = footerViewConfigurator ?: throw NullPointerException("FooterViewConfigurator must not be null to support footer views")
                val layoutView = LayoutInflater.from(parent.context).inflate(configurator.layout, parent, false)
                configurator.viewClass.primaryConstructor?.call(layoutView)
                    ?: throw Exception("Unable to construct footer ViewHolder of type ${configurator.viewClass.simpleName}")
            }
            else -> throw Exception("Unknown viewType: $viewType")
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val offset = viewTypes.subList(0, position).count { it != VIEW_TYPE_ITEM }
                // Item holders that are not ModelViewHolder are left unbound.
                if (holder is ModelViewHolder<*>) {
                    (wrappedAdapter as? RecyclerView.Adapter<RecyclerView.ViewHolder>)?.onBindViewHolder(holder, position - offset)
                }
            }
            VIEW_TYPE_HEADER, VIEW_TYPE_FOOTER -> {
                // Header and footer rows both receive every item of their section.
                val section = section<Model>(position)
                (holder as? ModelSummaryViewHolder<Model>)?.configure(section.items)
            }
        }
    }
}
