/*
 * Common type for prepared item and Pokémon awards, exposing rarity.
 */
package com.talvario.cobblemonminigames.games.gacha

sealed interface PreparedGachaAward {
    val rarity: GachaRarity
}
