// Stand-in for Cobblemon's Pokemon properties: the species named by a spawn.
package com.cobblemon.mod.common.api.pokemon

class PokemonProperties(val species: String? = null)
