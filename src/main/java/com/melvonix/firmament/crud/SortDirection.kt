/*
 * Names a property of T and whether results are ordered by it ascending or descending; neither
 * subclass adds state.
 */
package com.melvonix.firmament.crud

import kotlin.reflect.KProperty1

sealed class SortDirection<T, out U : Comparable<*>?>(val property: KProperty1<T, U>) {
    class Ascending<T, out U : Comparable<*>?>(
        property: KProperty1<T, U>
    ) : SortDirection<T, U>(property)

    class Descending<T, out U : Comparable<*>?>(
        property: KProperty1<T, U>
    ) : SortDirection<T, U>(property)
}
