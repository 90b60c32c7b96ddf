// Stand-in for Cobblemon's main object: the Pokemon storage.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PokemonStoreManager

object Cobblemon {
    val storage = PokemonStoreManager()
}
