// Stand-in for Cobblemon's observable: keeps its subscribers.
package com.cobblemon.mod.common.api.reactive

class SimpleObservable<T> {
    private val subscribers = mutableListOf<(T) -> Unit>()

    fun subscribe(handler: (T) -> Unit) {
        subscribers.add(handler)
    }
}
