// Stand-in for Cobblemon's Pokemon stores (party, PC): a fixed number of slots.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.pokemon.Pokemon

class PokemonStore(private val capacity: Int) : Iterable<Pokemon> {
    private val pokemon = mutableListOf<Pokemon>()

    fun add(pokemon: Pokemon): Boolean {
        if (this.pokemon.size >= capacity) return false
        this.pokemon.add(pokemon)
        return true
    }

    override fun iterator(): Iterator<Pokemon> = pokemon.toList().iterator()
}
