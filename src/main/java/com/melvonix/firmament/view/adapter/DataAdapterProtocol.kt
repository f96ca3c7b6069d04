/*
 * Declares the contract for sectioned data: section and item counts, plus lookups of section,
 * model and item position.
 */
package com.melvonix.firmament.view.adapter

interface DataAdapterProtocol {
    data class Section<T>(val items: List<T> = mutableListOf())

    fun sectionCount(): Int

    fun itemCount(section: Int): Int

    fun <Model> section(position: Int): Section<Model>

    fun <Model> model(position: Int): Model?

    fun <Model> positionForItem(item: Model): Int
}
