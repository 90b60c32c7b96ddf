/*
 * A Pokémon config entry: a string id paired with a Double weight.
 */
package com.talvario.cobblemonminigames.games.gacha.config

data class GachaPokemonConfigEntry(
    val id: String,
    val weight: Double,
)
