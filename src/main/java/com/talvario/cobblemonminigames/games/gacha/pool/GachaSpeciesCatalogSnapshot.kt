/*
 * Immutable, versioned grouping of entries by rarity; size totals all lists, and EMPTY has version
 * 0 with an empty list for each rarity.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.games.gacha.GachaRarity

data class GachaSpeciesCatalogSnapshot(
    val version: Long,
    val entriesByRarity: Map<GachaRarity, List<GachaSpeciesEntry>>
) {
    val size: Int = entriesByRarity.values.sumOf { entries -> entries.size }

    companion object {
        val EMPTY = GachaSpeciesCatalogSnapshot(
            version = 0,
            entriesByRarity = GachaRarity.entries.associateWith { emptyList() }
        )
    }
}
