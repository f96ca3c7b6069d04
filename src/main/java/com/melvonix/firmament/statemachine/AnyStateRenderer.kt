package com.melvonix.firmament.statemachine

import java.lang.ref.WeakReference

/**
 * Equality and hashing compare only the wrapped renderer.
 */
data class AnyStateRenderer<RenderState: FSMState>(
    val renderer: FSMStateRenderer<RenderState>
): FSMStateRenderer<RenderState> {

    private val weakRenderer: WeakReference<FSMStateRenderer<RenderState>>
            = WeakReference<FSMStateRenderer<RenderState>>(renderer)

    override fun render(state: RenderState) {
        weakRenderer.get()?.render(state)
    }
}
