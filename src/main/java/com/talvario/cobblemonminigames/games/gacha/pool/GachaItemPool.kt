package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import com.talvario.cobblemonminigames.games.gacha.config.GachaMachineConfig
import kotlin.random.Random

class GachaItemPool(
    override val machine: GachaMachine,
    private val config: GachaMachineConfig,
    private val entriesByRarity: Map<GachaRarity, List<GachaItemEntry>>,
) : GachaPool {

    override fun isAvailable(): Boolean = activeRarities().isNotEmpty()

    // The wager only changes item odds when some active rarity has entries with differing weights.
    val wagerAffectsOdds: Boolean
        get() = activeRarities().any { hasMixedWeights(entriesByRarity.getValue(it)) }

    override fun rarityProbabilities(): Map<GachaRarity, Double> =
        normalizedRarityWeights(activeRarities(), config.rarityWeights)

    fun pull(wager: Int, random: Random = Random.Default): GachaItemEntry? {
        // Disabled machines and wagers outside the configured range return null before any random
        // draw is made.
        if (!config.enabled || wager < config.minWager || wager > config.maxWager) return null
        // Only active rarities are drawn, so a zero-weight rarity or one with no entries can never
        // be chosen.
        val rarity = chooseWeighted(activeRarities(), { r -> config.rarityWeights.getValue(r) }, random) ?: return null
        val pool = entriesByRarity[rarity].orEmpty()
        if (pool.isEmpty()) return null
        return chooseWeighted(pool, itemOdds(pool, wager), random)
    }

    /**
     * The single least-likely item a pull can return and its overall odds at the given wager.
     *
     * An item's odds are its rarity's odds from [rarityProbabilities] times the item's share of its
     * rarity's pool (which is slid between rarity weight and an even split by the wager, see
     * [GachaMachineConfig.wagerProgress]). The rarest item is picked using the odds at the minimum wager.
     *
     * Only mixed-weight rarities are considered.
     */
    fun rarestItemChance(wager: Int): Pair<GachaItemEntry, Double>? {
        // The rarest item is picked at the minimum wager, then its odds are recomputed at the
        // requested wager, so a higher wager can raise them.
        val rarityOdds = rarityProbabilities()
        val mixed = activeRarities()
            .map(entriesByRarity::getValue)
            .filter(::hasMixedWeights)
            .flatMap { pool ->
                val perWager = itemOdds(pool, config.minWager)
                pool.map { it to rarityOdds.getValue(it.rarity) * perWager(it) }
            }

        val rarest = mixed.minByOrNull { it.second }?.first ?: return null
        val pool = entriesByRarity.getValue(rarest.rarity)
        val perWager = itemOdds(pool, wager)
        return rarest to rarityOdds.getValue(rarest.rarity) * perWager(rarest)
    }

    /**
     * A pool where every item has the same weight is already an even split, so the wager cannot
     * change its odds.
     */
    private fun hasMixedWeights(pool: List<GachaItemEntry>): Boolean =
        pool.any { it.weight != pool.first().weight }

// Each item is weighted by the weight in the entry config.
// Wager slides from "the weight mix counts" to "items in this rarity are treated as equal".
// Meaning higher wagers can favour the entries that are configured to be rarer
    private fun itemOdds(pool: List<GachaItemEntry>, wager: Int): (GachaItemEntry) -> Double {
        val totalWeight = pool.sumOf { it.weight }
        val even = 1.0 / pool.size
        val progress = config.wagerProgress(wager)
        // Example: weights 1 and 3 with progress 0.5 give the first item 0.5 * 0.25 + 0.5 * 0.5 =
        // 0.375. The odds still sum to 1 at any progress.
        return { entry -> (1.0 - progress) * entry.weight / totalWeight + progress * even }
    }

    private fun activeRarities(): List<GachaRarity> =
        machine.allowedRarities.filter { rarity ->
            val pool = entriesByRarity[rarity].orEmpty()
            // A missing weight in the config counts as zero, which leaves that rarity inactive.
            pool.isNotEmpty() && (config.rarityWeights[rarity] ?: 0.0) > 0.0
        }
}
