/*
 * A shop entry that grants an item id in a given quantity.
 */
package com.talvario.cobblemonminigames.shop.model

data class ItemEntry(
    override val id: String,
    override val price: Long,
    override val rarity: RewardRarity,
    val quantity: Int
) : ShopEntry
