/*
 * Pairs a model property with the exception to display for it.
 */
package com.melvonix.sps.contractor.android.view.form

import kotlin.reflect.KProperty1

data class FormError<Model>(val property: KProperty1<Model, *>, val error: Exception)
