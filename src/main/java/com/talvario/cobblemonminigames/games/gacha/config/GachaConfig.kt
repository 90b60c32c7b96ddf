/*
 * Describes every gacha machine's settings and a built-in default for each, and can write a config
 * back out as a plain map. The parser reads this DEFAULT for any missing or unreadable value.
 * toConfigMap turns chances, which are held as fractions, back into percentages, so parsed and
 * written values use the same units.
 */
package com.talvario.cobblemonminigames.games.gacha.config

import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity

data class GachaConfig(
    val machines: Map<GachaMachine, GachaMachineConfig>,
) {
    /**
     * getValue throws if the machine has no entry; DEFAULT and the parser both fill an entry for
     * every machine.
     */
    operator fun get(machine: GachaMachine): GachaMachineConfig = machines.getValue(machine)

    /**
     * Machines are written in GachaMachine.entries order under their id; linkedMapOf keeps the
     * field order of each machine's map stable.
     */
    fun toConfigMap(): Map<String, Any> = GachaMachine.entries.associate { machine ->
        val machineConfig = get(machine)
        machine.id to linkedMapOf(
            "enabled" to machineConfig.enabled,
            "usePokemonList" to machineConfig.usePokemonList,
            "useItemList" to machineConfig.useItemList,
            "minWager" to machineConfig.minWager,
            "maxWager" to machineConfig.maxWager,
            "shinyChancePercent" to machineConfig.shinyChance * 100.0,
            "aspectChancePercent" to machineConfig.aspectChance * 100.0,
            "rarities" to machine.allowedRarities.associate { rarity ->
                rarity.configKey to (machineConfig.rarityWeights[rarity] ?: 0.0)
            },
        )
    }

    companion object {
        /**
         * The parser looks up a default weight for each allowed rarity with getValue, so every
         * machine here needs a weight for each rarity it allows. Each machine's weights here add
         * up to 100.
         */
        val DEFAULT = GachaConfig(
            machines = mapOf(
                GachaMachine.BASIC to machineConfig(
                    minWager = 50,
                    rarityWeights = mapOf(GachaRarity.COMMON to 100.0),
                ),
                GachaMachine.GREAT to machineConfig(
                    minWager = 250,
                    rarityWeights = mapOf(
                        GachaRarity.COMMON to 70.0,
                        GachaRarity.UNCOMMON to 30.0,
                    ),
                ),
                GachaMachine.ULTRA to machineConfig(
                    minWager = 1_000,
                    rarityWeights = mapOf(
                        GachaRarity.COMMON to 45.0,
                        GachaRarity.UNCOMMON to 35.0,
                        GachaRarity.RARE to 20.0,
                    ),
                ),
                GachaMachine.MASTER to machineConfig(
                    minWager = 4_500,
                    rarityWeights = mapOf(
                        GachaRarity.COMMON to 35.0,
                        GachaRarity.UNCOMMON to 30.0,
                        GachaRarity.RARE to 25.0,
                        GachaRarity.ULTRA_RARE to 10.0,
                    ),
                ),
            ),
        )

        /**
         * maxWager 9999 matches the parser's MAX_WAGER cap. The shiny chance 1/8192 is about
         * 0.000122, and the aspect chance 0.05 is 5%.
         */
        private fun machineConfig(
            minWager: Int,
            rarityWeights: Map<GachaRarity, Double>,
        ): GachaMachineConfig = GachaMachineConfig(
            enabled = true,
            usePokemonList = false,
            useItemList = false,
            minWager = minWager,
            maxWager = 9999,
            rarityWeights = rarityWeights,
            shinyChance = 1.0 / 8192.0,
            aspectChance = 0.05,
        )
    }
}
