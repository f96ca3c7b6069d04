package com.melvonix.firmament.crud

/**
 * A component of a filter string.
 *
 * Used to determine the boolean check to compare a field and value.
 */
sealed class FilterOperator(open val value: Any?) {
    /**
     * `IS NULL` is true.
     */
    object IsNull: FilterOperator(null)

    /**
     * `IS NOT NULL` is true.
     */
    object IsNotNull: FilterOperator(null)

    /**
     * `LIKE` is true using a format string to represent the pattern.
     *
     * @property format a format string describing the pattern
     * @constructor Sets the format string.
     */
    data class Like(val format: String): FilterOperator(format)

    /**
     * Field and value are equals.
     *
     * @property value the value to compare
     * @constructor Sets the [value].
     */
    data class Equals<ValueType: Comparable<ValueType>>(override val value: ValueType): FilterOperator(value)


    /**
     * Field and value are not equals.
     *
     * @property value the value to compare
     * @constructor Sets the [value].
     */
    data class NotEquals<ValueType: Comparable<ValueType>>(override val value: ValueType): FilterOperator(value)

    /**
     * Field is less than value.
     *
     * @property value the value to compare
     * @property inclusive whether to include field value in [value]
     * @constructor Sets [value] and [inclusive].
     */
    data class LessThan<ValueType: Comparable<ValueType>>(
        override val value: ValueType,
        val inclusive: Boolean
    ): FilterOperator(value)

    /**
     * Field is greater than value.
     *
     * @property value the value to compare
     * @property inclusive whether to include field value in [value]
     * @constructor Sets [value] and [inclusive].
     */
    data class MoreThan<ValueType: Comparable<ValueType>>(
        override val value: ValueType,
        val inclusive: Boolean
    ): FilterOperator(value)
}
