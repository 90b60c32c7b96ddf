/*
 * Holds the merged shop catalog. replaceAll swaps in a freshly loaded category list all at once
 * and logs how many categories and entries it now holds, and findEntry finds a single purchasable
 * entry by category id, subcategory name and entry key.
 */
package com.talvario.cobblemonminigames.shop

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.shop.model.ShopCategory
import com.talvario.cobblemonminigames.shop.model.ShopEntry
import com.talvario.cobblemonminigames.shop.model.purchaseKey

object ShopRegistry {
    private val LOGGER = MiniGamesArcade.LOGGER
    private val mergedCategories = mutableListOf<ShopCategory>()

    /**
     * Returns a copy, so a caller's list does not change on a later replaceAll.
     */
    val categories: List<ShopCategory>
        get() = mergedCategories.toList()

    fun replaceAll(categories: List<ShopCategory>) {
        mergedCategories.clear()
        mergedCategories.addAll(categories)
        LOGGER.info(
            "Shop registry loaded ${categories.size} categories " +
                    "(${categories.sumOf { category -> category.subcategories.sumOf { it.entries.size } }} entries)",
        )
    }

    /**
     * Returns null when no category has the id. Several subcategories may share a name, and the
     * first entry across them whose purchase key matches is returned.
     */
    fun findEntry(categoryId: String, subcategoryName: String, entryKey: String): ShopEntry? {
        val category = mergedCategories.firstOrNull { it.id == categoryId } ?: return null
        return category.subcategories.asSequence()
            .filter { it.name == subcategoryName }
            .flatMap { it.entries.asSequence() }
            .firstOrNull { it.purchaseKey() == entryKey }
    }
}
