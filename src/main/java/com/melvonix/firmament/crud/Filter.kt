/*
 * Both methods branch over the same seven operator cases, so the query and the local predicate
 * stay in step only if both whens change together. The query writes values through literal(),
 * while the predicate compares the property value directly.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.serialization.getIso8601Format
import java.util.Date
import kotlin.reflect.KProperty1

/**
 * A condition on one property: getQuery() gives the server's filter term, and
 * getFilterFunction() applies the same condition to objects on the client.
 */
class Filter<T, U>(val property: KProperty1<T, U>, val operator: FilterOperator) {

    /**
     * For a property age, a MoreThan with value 18 and inclusive set gives "age >= 18", and an
     * Equals with value O'Hara on name gives "name = 'O''Hara'".
     */
    fun getQuery(): String {
        val name = property.name
        return when (operator) {
            is FilterOperator.IsNull -> "$name IS NULL"
            is FilterOperator.IsNotNull -> "$name IS NOT NULL"
            is FilterOperator.Like -> "$name LIKE ${literal(operator.format)}"
            is FilterOperator.Equals<*> -> "$name = ${literal(operator.value)}"
            is FilterOperator.NotEquals<*> -> "$name != ${literal(operator.value)}"
            is FilterOperator.LessThan<*> -> "$name ${if (operator.inclusive) "<=" else "<"} ${literal(operator.value)}"
            is FilterOperator.MoreThan<*> -> "$name ${if (operator.inclusive) ">=" else ">"} ${literal(operator.value)}"
        }
    }

    /**
     * Like matches only String values, and the range operators return false when either side is
     * null; otherwise the property value must be Comparable with the operator's value, since
     * compare casts it.
     */
    fun getFilterFunction(): (T) -> Boolean = { item ->
        val value = property.get(item)
        when (operator) {
            is FilterOperator.IsNull -> value == null
            is FilterOperator.IsNotNull -> value != null
            is FilterOperator.Like -> value is String && likeRegex(operator.format).matches(value)
            is FilterOperator.Equals<*> -> value == operator.value
            is FilterOperator.NotEquals<*> -> value != operator.value
            is FilterOperator.LessThan<*> -> compare(value, operator.value)?.let { if (operator.inclusive) it <= 0 else it < 0 } ?: false
            is FilterOperator.MoreThan<*> -> compare(value, operator.value)?.let { if (operator.inclusive) it >= 0 else it > 0 } ?: false
        }
    }

    private fun literal(value: Any?): String = when (value) {
        is Number, is Boolean -> value.toString()
        is Date -> "'${value.getIso8601Format()}'"
        else -> "'${value.toString().replace("'", "''")}'"
    }

    /** SQL LIKE: % matches any run of characters and _ one character, ignoring case. */
    private fun likeRegex(format: String) = Regex(
        format.split("%").joinToString(".*") { part -> part.split("_").joinToString(".") { Regex.escape(it) } },
        RegexOption.IGNORE_CASE
    )

    /**
     * A null on either side gives null, which both callers read as no match; compare(5, 3) is
     * positive, so MoreThan with value 3 accepts 5.
     */
    @Suppress("UNCHECKED_CAST")
    private fun compare(value: Any?, other: Any?): Int? =
        if (value == null || other == null) null else (value as Comparable<Any>).compareTo(other)
}
