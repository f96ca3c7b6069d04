/*
 * Implemented by a view that is set up from one item of type T through configure.
 */
package com.melvonix.firmament.view

interface ViewProtocol<T> {
    fun configure(item: T)
}
