/*
 * Declares the sealed pool contract plus shared helpers that turn rarity weights into
 * probabilities and pick a weighted random value.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import kotlin.random.Random

sealed interface GachaPool {
    val machine: GachaMachine
    fun isAvailable(): Boolean
    fun rarityProbabilities(): Map<GachaRarity, Double>
}

internal fun normalizedRarityWeights(
    activeRarities: List<GachaRarity>,
    weights: Map<GachaRarity, Double>,
): Map<GachaRarity, Double> {
    // getValue throws for any rarity missing from weights, so callers must pass only rarities that
    // have a configured weight.
    val totalWeight = activeRarities.sumOf(weights::getValue)

    return GachaRarity.entries.associateWith { rarity ->
        if (rarity in activeRarities && totalWeight > 0.0) weights.getValue(rarity) / totalWeight else 0.0
    }
}

internal fun <T> chooseWeighted(
    values: List<T>,
    weight: (T) -> Double,
    random: Random,
): T? {
    val totalWeight = values.sumOf(weight)
    if (totalWeight <= 0.0) return null

    // Example: weights 1 and 3 with nextDouble 0.5 give a cursor of 2, which drops to 1 and then
    // -2, so the second value wins. lastOrNull covers a cursor left just above zero by rounding.
    var cursor = random.nextDouble() * totalWeight
    values.forEach { value ->
        cursor -= weight(value)
        if (cursor <= 0.0) return value
    }

    return values.lastOrNull()
}
