/*
 * Resolves a theme attribute, following references, and returns the raw data of the resolved
 * value, such as a packed color.
 */
package com.melvonix.sps.contractor.android.view

import android.content.Context
import android.util.TypedValue

object ThemeHelper {
    /**
     * Get color from context theme attribute.
     */
    fun getThemeColor(context: Context, attribute: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attribute, typedValue, true)
        return typedValue.data
    }
}
