/*
 * Defines the states a list-driven state machine moves through: start, loading, showing items, an
 * error, one item's detail, or a finished result.
 */
package com.melvonix.firmament.statemachine

sealed class ListState<Type> : FSMListState {
    class Start<T>(): ListState<T>()
    class Loading<T>(): ListState<T>()
    data class Presenting<T>(val items: Array<T>): ListState<T>()
    data class ShowingError<T>(val error: Exception): ListState<T>()
    data class ShowingDetail<T>(val item: T, val items: Array<T>): ListState<T>()
    data class Completed<T>(val result: T): ListState<T>()
}
