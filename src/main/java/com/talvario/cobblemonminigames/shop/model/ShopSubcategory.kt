/*
 * A named list of shop entries that may hold both items and Pokémon.
 */
package com.talvario.cobblemonminigames.shop.model

data class ShopSubcategory(
    val name: String,
    val entries: List<ShopEntry>
)
