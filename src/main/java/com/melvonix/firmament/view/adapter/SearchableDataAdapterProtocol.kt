/*
 * Exposes an adapter's search text as a read-write property that may hold null.
 */
package com.melvonix.firmament.view.adapter

interface SearchableDataAdapterProtocol {
    var searchQuery: String?
}
