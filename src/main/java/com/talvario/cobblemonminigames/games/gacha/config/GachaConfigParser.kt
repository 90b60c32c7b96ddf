/*
 * Builds a GachaConfig from a loosely typed map keyed by machine id, using a value only when it
 * can be read and is in range. Otherwise it falls back to that machine's entry in
 * GachaConfig.DEFAULT. Each machine is read on its own, so a null section, or a missing or non-map
 * machine entry, gives that machine its defaults. minWager is read before maxWager because it is
 * the lower bound for maxWager.
 */
package com.talvario.cobblemonminigames.games.gacha.config

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.games.gacha.GachaMachine

object GachaConfigParser {
    private const val MAX_WAGER = 9999

    fun parse(section: Map<*, *>?): GachaConfig {
        val machines = GachaMachine.entries.associateWith { machine ->
            val defaults = GachaConfig.DEFAULT[machine]
            val values = section?.get(machine.id) as? Map<*, *>
            val minWager = intValue(values?.get("minWager"), defaults.minWager, 0, MAX_WAGER)
            // maxWager is clamped to at least minWager: with minWager 500 and maxWager 100,
            // maxWager becomes 500.
            val maxWager = intValue(values?.get("maxWager"), defaults.maxWager, minWager, MAX_WAGER)
            val rarities = values?.get("rarities") as? Map<*, *>
            // A negative, infinite or NaN weight falls back to the default for that one rarity.
            val parsedRarities = machine.allowedRarities.associateWith { rarity ->
                numberValue(rarities?.get(rarity.configKey))
                    ?.takeIf { it.isFinite() && it >= 0.0 }
                    ?: defaults.rarityWeights.getValue(rarity)
            }
            // If every weight is zero, the whole default map replaces them: GREAT with both
            // weights 0 goes back to 70/30.
            val rarityWeights = parsedRarities.takeIf { weights -> weights.values.any { it > 0.0 } }
                ?: defaults.rarityWeights

            GachaMachineConfig(
                enabled = booleanValue(values?.get("enabled"), defaults.enabled),
                usePokemonList = booleanValue(values?.get("usePokemonList"), defaults.usePokemonList),
                useItemList = booleanValue(values?.get("useItemList"), defaults.useItemList),
                minWager = minWager,
                maxWager = maxWager,
                rarityWeights = rarityWeights,
                shinyChance = percentValue(values?.get("shinyChancePercent"), defaults.shinyChance),
                aspectChance = percentValue(values?.get("aspectChancePercent"), defaults.aspectChance),
            ).also { config ->
                if (config.hasConflictingLists) {
                    MiniGamesArcade.LOGGER.warn(
                        "[config.yml] gacha.${machine.id} has both usePokemonList and useItemList set to true; " +
                            "neither list will be used and the machine cannot be played until one is set to false",
                    )
                }
            }
        }
        return GachaConfig(machines)
    }

    /**
     * The input is a percentage in the range 0 to 100: 12.5 gives 0.125, 150 gives 1.0, and -3
     * gives 0.0.
     */
    private fun percentValue(value: Any?, fallback: Double): Double =
        numberValue(value)
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0, 100.0)
            ?.div(100.0)
            ?: fallback

    private fun intValue(value: Any?, fallback: Int, min: Int, max: Int): Int {
        val number = numberValue(value) ?: return fallback
        if (!number.isFinite()) return fallback
        // toLong truncates toward zero, so 49.9 becomes 49. Clamping as a Long before toInt keeps
        // a value like 1e12 at 9999 instead of overflowing.
        return number.toLong().coerceIn(min.toLong(), max.toLong()).toInt()
    }

    /**
     * Strings are trimmed, so " 25 " gives 25.0. Any other type gives null, which makes the caller
     * use its fallback.
     */
    private fun numberValue(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }

    /**
     * String matching ignores case. A number such as 1 is not a String, so it falls to the
     * fallback.
     */
    private fun booleanValue(value: Any?, fallback: Boolean): Boolean = when (value) {
        is Boolean -> value
        is String -> when (value.trim().lowercase()) {
            "true", "yes", "on", "1", "y" -> true
            "false", "no", "off", "0", "n" -> false
            else -> fallback
        }
        else -> fallback
    }
}
