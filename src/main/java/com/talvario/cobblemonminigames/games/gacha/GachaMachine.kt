/*
 * Machine tiers, each allowing a growing set of rarities; MASTER allows every GachaRarity.
 */
package com.talvario.cobblemonminigames.games.gacha

enum class GachaMachine(val id: String, val allowedRarities: List<GachaRarity>) {
    BASIC("basic", listOf(GachaRarity.COMMON)),
    GREAT("great", listOf(GachaRarity.COMMON, GachaRarity.UNCOMMON)),
    ULTRA("ultra", listOf(GachaRarity.COMMON, GachaRarity.UNCOMMON, GachaRarity.RARE)),
    MASTER("master", GachaRarity.entries);

    /**
     * For example GREAT gives "great_gacha_machine".
     */
    val blockId = "${id}_gacha_machine"
}
