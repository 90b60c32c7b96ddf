/*
 * Bundles the Pokémon entry list and the item entry list together.
 */
package com.talvario.cobblemonminigames.games.gacha.config

internal data class GachaMachineLists(
    val pokemons: List<GachaPokemonConfigEntry>,
    val items: List<GachaItemConfigEntry>,
)
