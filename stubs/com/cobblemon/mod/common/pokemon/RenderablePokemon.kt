// Stand-in for Cobblemon's renderable Pokemon: a species with the aspects to draw it with.
package com.cobblemon.mod.common.pokemon

class RenderablePokemon(val species: Species, val aspects: Set<String>)
