/*
 * A sealed base for purchasable entries, with price and quantity caps and a key builder.
 */
package com.talvario.cobblemonminigames.shop.model

sealed interface ShopEntry {
    val id: String
    val price: Long
    val rarity: RewardRarity
}

const val MAX_SHOP_PRICE = 999_999_999_999L
const val MAX_SHOP_ITEM_QUANTITY = 64

/**
 * Joins a type tag and every field with "|"; for example, ItemEntry("apple", 100, COMMON, 5) gives
 * "item|apple|100|common|5".
 */
fun ShopEntry.purchaseKey(): String {
    return when (this) {
        is ItemEntry -> listOf(
            "item",
            id,
            price,
            rarity.rarityName,
            quantity
        ).joinToString("|")

        is PokemonEntry -> listOf(
            "pokemon",
            id,
            price,
            rarity.rarityName,
            level,
            shiny,
            aspect
        ).joinToString("|")
    }
}
