/*
 * Extension functions on property references that build Filter values, each pairing the property
 * with a FilterOperator holding the compared value; OMQuery.filter then takes the filter's query
 * string for the server and its filter function for client-side checks on returned objects.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.objectmodel.OMObject
import kotlin.reflect.KProperty1

/**
 * Named equalsTo because a member equals(Any?) always wins over an extension named equals.
 */
fun <T: OMObject, U: Comparable<U>> KProperty1<T, U>.equalsTo(other: U): Filter<T, U> {
    return Filter(this, FilterOperator.Equals(other))
}

fun <T: OMObject, U: Comparable<U>> KProperty1<T, U>.notEquals(other: U): Filter<T, U> {
    return Filter(this, FilterOperator.NotEquals(other))
}

fun <T: OMObject, U: Comparable<U>> KProperty1<T, U>.lessThan(other: U): Filter<T, U> {
    // The false flag here versus true in lessThanOrEqualsTo is the only difference between the two
    // builders; moreThan and moreThanOrEqualsTo differ the same way.
    return Filter(this, FilterOperator.LessThan(other, false))
}

fun <T: OMObject, U: Comparable<U>> KProperty1<T, U>.lessThanOrEqualsTo(other: U): Filter<T, U> {
    return Filter(this, FilterOperator.LessThan(other, true))
}

fun <T: OMObject, U: Comparable<U>> KProperty1<T, U>.moreThan(other: U): Filter<T, U> {
    return Filter(this, FilterOperator.MoreThan(other, false))
}

fun <T: OMObject, U: Comparable<U>> KProperty1<T, U>.moreThanOrEqualsTo(other: U): Filter<T, U> {
    return Filter(this, FilterOperator.MoreThan(other, true))
}

/**
 * Only String properties can build this filter; the other builders accept any Comparable value
 * type.
 */
fun <T: OMObject> KProperty1<T, String>.like(other: String): Filter<T, String> {
    return Filter(this, FilterOperator.Like(other))
}
