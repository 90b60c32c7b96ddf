/*
 * Decides one gacha pull for a machine, either from a fixed manual list or by first drawing a
 * weighted rarity and then a species within it. A rarity counts as active only if the machine
 * allows it, it has entries and its configured weight is above zero. The wager raises the odds of
 * landing a species missing from ownedSpecies. newPokemonChance reports the same combined odds
 * that pull applies.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import com.talvario.cobblemonminigames.games.gacha.config.GachaMachineConfig
import kotlin.random.Random
import net.minecraft.resources.ResourceLocation

class GachaMachinePool(
    override val machine: GachaMachine,
    private val config: GachaMachineConfig,
    private val entriesByRarity: Map<GachaRarity, List<GachaSpeciesEntry>>,
    private val ownedSpecies: Set<ResourceLocation>,
    private val manualEntries: List<GachaSpeciesEntry>? = null,
) : GachaPool {
    /**
     * True when draws come from the manual list, which then replaces rarity selection entirely.
     */
    val usesPokemonList: Boolean
        get() = manualEntries != null

    /**
     * A manual list alone decides availability, even when it is empty; otherwise at least one
     * active rarity is required.
     */
    override fun isAvailable(): Boolean =
        manualEntries?.isNotEmpty() ?: activeRarities().isNotEmpty()

    override fun rarityProbabilities(): Map<GachaRarity, Double> {
        val entries = manualEntries
        if (entries != null) {
            val totalWeight = entries.sumOf(GachaSpeciesEntry::weight)
            // Each rarity's share is its summed entry weight over the list total. Rarities absent
            // from the list get 0.0, and so does every rarity when the total is not positive.
            return GachaRarity.entries.associateWith { rarity ->
                if (totalWeight > 0.0) entries.filter { it.rarity == rarity }.sumOf(GachaSpeciesEntry::weight) / totalWeight else 0.0
            }
        }

        return normalizedRarityWeights(activeRarities(), config.rarityWeights)
    }

    fun newPokemonChance(wager: Int): Double {
        val entries = manualEntries
        if (entries != null) {
            return newChance(entries, wager)
        }

        val activeRarities = activeRarities()
        // getValue cannot miss here, because activeRarities keeps only rarities that have a
        // positive configured weight.
        val totalRarityWeight = activeRarities.sumOf(config.rarityWeights::getValue)
        if (totalRarityWeight <= 0.0) return 0.0

        // Weights each rarity's new chance by that rarity's probability, mirroring the two-stage
        // draw in pull.
        return activeRarities.sumOf { rarity ->
            val rarityProbability = config.rarityWeights.getValue(rarity) / totalRarityWeight
            rarityProbability * newChance(rarity, wager)
        }
    }

    fun pull(wager: Int, random: Random = Random.Default): GachaPullResult? {
        // A disabled machine or a wager outside minWager..maxWager yields null instead of a
        // result.
        if (!config.enabled || wager > config.maxWager || wager < config.minWager) return null

        val entries =
            manualEntries ?: run {
                val rarity = chooseRarity(random) ?: return null
                entriesByRarity.getValue(rarity)
            }
        val missingEntries = entries.filterNot { it.speciesId in ownedSpecies }
        // Short-circuiting means the random number is drawn only when something is missing. The
        // threshold comes from the full list, not only the missing entries.
        val rollNew = missingEntries.isNotEmpty() && random.nextDouble() < newChance(entries, wager)
        // Without a "new" roll, prefer already-owned species and fall back to the whole list.
        val availableEntries =
            when {
                rollNew -> missingEntries
                else -> entries.filter { it.speciesId in ownedSpecies }.ifEmpty { entries }
            }

        val entry = chooseWeighted(availableEntries, random) ?: return null
        // isNew is read from the chosen entry, so the fallback to the whole list can still give a
        // new species without a new roll.
        return GachaPullResult(
            entry = entry,
            isNew = entry.speciesId !in ownedSpecies,
            shiny = random.nextDouble() < config.shinyChance,
            applyAspect = random.nextDouble() < config.aspectChance,
        )
    }

    private fun newChance(
        rarity: GachaRarity,
        wager: Int,
    ): Double = newChance(entriesByRarity[rarity].orEmpty(), wager)

    private fun newChance(
        entries: List<GachaSpeciesEntry>,
        wager: Int,
    ): Double {
        val totalWeight = entries.sumOf(GachaSpeciesEntry::weight)
        if (totalWeight <= 0.0) return 0.0

        val missingWeight =
            entries
                .asSequence()
                .filterNot { it.speciesId in ownedSpecies }
                .sumOf(GachaSpeciesEntry::weight)
        if (missingWeight <= 0.0) return 0.0

        // The wager shifts the natural chance of a missing species towards certainty.
        val naturalChance = missingWeight / totalWeight
        // Example: missing weight 1 out of total 4 gives 0.25; with a wagerProgress of 0.5 the
        // result is 0.25 + 0.75 × 0.5 = 0.625.
        return naturalChance + ((1.0 - naturalChance) * config.wagerProgress(wager))
    }

    private fun chooseRarity(random: Random): GachaRarity? {
        val rarities = activeRarities()
        return chooseWeighted(rarities, config.rarityWeights::getValue, random)
    }

    /**
     * Keeps the order of allowedRarities, which sets the order of the cumulative draw in
     * chooseRarity.
     */
    private fun activeRarities(): List<GachaRarity> =
        machine.allowedRarities.filter { rarity ->
            entriesByRarity[rarity].orEmpty().isNotEmpty() && (config.rarityWeights[rarity] ?: 0.0) > 0.0
        }

    private fun chooseWeighted(
        entries: List<GachaSpeciesEntry>,
        random: Random,
    ): GachaSpeciesEntry? =
        chooseWeighted(entries, GachaSpeciesEntry::weight, random)
}
