/*
 * One catalog species with its identifier, rarity, spawn weight and the source that supplied it.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import net.minecraft.resources.ResourceLocation

data class GachaSpeciesEntry(
    val speciesId: ResourceLocation,
    val rarity: GachaRarity,
    val weight: Double,
    val source: GachaSpeciesSource
)
