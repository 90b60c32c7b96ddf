// Stand-in for Cobblemon's species registry: fifteen species, a few with forms.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.resources.ResourceLocation

object PokemonSpecies {
    /**
     * Names outside these fifteen give null, though Cobblemon's registry holds every loaded
     * species.
     */
    private val species: List<Species> = listOf(
        Species("Bulbasaur"),
        Species("Charmander"),
        Species("Squirtle"),
        Species("Pidgey"),
        Species("Rattata", listOf(FormData("Alola", listOf("alolan")))),
        Species("Magikarp"),
        Species("Pikachu"),
        Species("Eevee"),
        Species("Meowth", listOf(FormData("Alola", listOf("alolan")), FormData("Galar", listOf("galarian")))),
        Species("Vulpix", listOf(FormData("Alola", listOf("alolan")))),
        Species("Lapras", baseScale = 0.8F),
        Species("Charizard", listOf(FormData("Mega-X", listOf("mega-x")), FormData("Gmax", listOf("gmax"))), 0.9F),
        Species("Dratini"),
        Species("Mewtwo"),
        Species("Ditto"),
    )

    fun getByIdentifier(identifier: ResourceLocation): Species? = species.firstOrNull { it.resourceIdentifier == identifier }

    fun getByName(name: String): Species? = species.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
