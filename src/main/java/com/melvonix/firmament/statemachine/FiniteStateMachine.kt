package com.melvonix.firmament.statemachine

interface FSMState

interface FSMListState : FSMState

interface FSMStateRenderer<S : FSMState> {
    fun render(state: S)
}

interface FiniteStateMachine<S : FSMState> {
    var state: S
}

/**
 * The state machines' setState(x) call form for the state property.
 */
fun <S : FSMState> FiniteStateMachine<S>.setState(newState: S) {
    state = newState
}
