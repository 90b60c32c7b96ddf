/*
 * Holds one gacha machine's settings and maps a wager onto its configured min–max range.
 */
package com.talvario.cobblemonminigames.games.gacha.config

import com.talvario.cobblemonminigames.games.gacha.GachaRarity

data class GachaMachineConfig(
    val enabled: Boolean,
    val usePokemonList: Boolean,
    val useItemList: Boolean,
    val minWager: Int,
    val maxWager: Int,
    val rarityWeights: Map<GachaRarity, Double>,
    val shinyChance: Double,
    val aspectChance: Double,
) {
    // Where the wager sits between minWager and maxWager, from 0.0 to 1.0
    fun wagerProgress(wager: Int): Double {
        // An empty or inverted range cannot be divided, so the result jumps straight to 1.0 once
        // the wager reaches maxWager.
        if (maxWager <= minWager) return if (wager >= maxWager) 1.0 else 0.0
        // Clamp first, so out-of-range wagers stay within 0.0–1.0; for example, min 10, max 50,
        // wager 30 gives 20/40 = 0.5.
        return (wager.coerceIn(minWager, maxWager) - minWager).toDouble() / (maxWager - minWager).toDouble()
    }

    val hasConflictingLists: Boolean
        get() = usePokemonList && useItemList
}
