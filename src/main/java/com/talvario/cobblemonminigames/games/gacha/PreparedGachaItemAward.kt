/*
 * Item award snapshot: item, stack quantity and rarity, ready to deliver.
 */
package com.talvario.cobblemonminigames.games.gacha

import net.minecraft.world.item.Item

data class PreparedGachaItemAward(val item: Item, val quantity: Int, override val rarity: GachaRarity) : PreparedGachaAward
