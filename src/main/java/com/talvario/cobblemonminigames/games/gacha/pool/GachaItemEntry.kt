/*
 * Describes one gacha item reward: the item, its quantity, its rarity and its weight within that
 * rarity.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import net.minecraft.world.item.Item

data class GachaItemEntry(
    val item: Item,
    val quantity: Int,
    val rarity: GachaRarity,
    val weight: Double,
)
