/*
 * Wraps a renderer in a weak reference, so the wrapper never keeps it alive. Render calls are
 * forwarded only while the renderer still exists, and equality and hashing follow the wrapped
 * renderer.
 */
package com.melvonix.firmament.statemachine

import java.lang.ref.WeakReference

class AnyStateRenderer<RenderState: FSMState>(
    renderer: FSMStateRenderer<RenderState>
): FSMStateRenderer<RenderState> {

    private val weakRenderer: WeakReference<FSMStateRenderer<RenderState>>
            = WeakReference<FSMStateRenderer<RenderState>>(renderer)

    override fun render(state: RenderState) {
        weakRenderer.get()?.render(state)
    }

    /**
     * Two wrappers whose renderers have both been collected compare equal, since null == null.
     */
    override fun equals(other: Any?) = other is AnyStateRenderer<*> && other.weakRenderer.get() == weakRenderer.get()

    override fun hashCode() = weakRenderer.get()?.hashCode() ?: 0
}
