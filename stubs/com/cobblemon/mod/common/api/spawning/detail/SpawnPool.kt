// Stand-in for Cobblemon's spawn pool: its spawn details and an observable fired when they change.
package com.cobblemon.mod.common.api.spawning.detail

import com.cobblemon.mod.common.api.reactive.SimpleObservable

class SpawnPool(val details: List<SpawnDetail>) {
    val observable = SimpleObservable<SpawnPool>()
}
