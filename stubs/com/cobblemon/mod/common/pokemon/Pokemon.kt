// Stand-in for Cobblemon's Pokemon: species, level, shiny flag and aspects.
package com.cobblemon.mod.common.pokemon

class Pokemon(val species: Species, var level: Int) {
    var shiny = false
    var forcedAspects: Set<String> = emptySet()

    val aspects: Set<String>
        get() = if (shiny) forcedAspects + "shiny" else forcedAspects
}
