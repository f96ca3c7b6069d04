/*
 * Contract for form fields: fill from a model, read it back, validate, show errors.
 */
package com.melvonix.sps.contractor.android.view.form

interface FormProtocol<Model> {
    data class Change<Model>(val from: Model, val to: Model)

    fun configure(model: Model?)

    fun model(): Model?

    fun isValid(): Boolean

    fun displayErrors(errors: Array<FormError<Model>>)
}
