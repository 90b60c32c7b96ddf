/*
 * A top-level shop grouping with a display name, an icon item id and its subcategories.
 */
package com.talvario.cobblemonminigames.shop.model

data class ShopCategory(
    val id: String,
    val name: String,
    val iconItemId: String,
    val subcategories: List<ShopSubcategory>
)
