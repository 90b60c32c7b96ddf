/*
 * Holds one item entry read from a machine's gacha YAML file: its id, rarity, stack quantity and
 * draw weight.
 */
package com.talvario.cobblemonminigames.games.gacha.config

import com.talvario.cobblemonminigames.games.gacha.GachaRarity

data class GachaItemConfigEntry(
    val id: String,
    val rarity: GachaRarity,
    val quantity: Int,
    val weight: Double,
)
