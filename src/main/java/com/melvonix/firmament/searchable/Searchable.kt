package com.melvonix.firmament.searchable

import kotlin.reflect.KProperty1

/**
 * An object whose searchable attributes can be matched against a lowercased search query.
 */
interface Searchable {
    val searchableAttributes: Array<KProperty1<*, *>>

    /**
     * The lowercased values of the searchable attributes, joined by spaces; null values are left out.
     */
    @Suppress("UNCHECKED_CAST")
    fun searchIndex(): String = searchableAttributes
        .mapNotNull { (it as KProperty1<Any, *>).get(this)?.toString() }
        .joinToString(" ")
        .lowercase()
}
