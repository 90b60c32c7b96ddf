package com.talvario.cobblemonminigames.shop.model

/**
 * Sealed, so a when over entries must cover ItemEntry and PokemonEntry.
 */
sealed interface ShopEntry {
    val id: String
    val price: Long
    val rarity: RewardRarity
}
