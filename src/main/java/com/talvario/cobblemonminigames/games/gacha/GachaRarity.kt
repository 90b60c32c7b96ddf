/*
 * Rarity tiers with their config keys and chat colors.
 */
package com.talvario.cobblemonminigames.games.gacha

import net.minecraft.ChatFormatting

enum class GachaRarity(val configKey: String, val chatColor: ChatFormatting) {
    COMMON("common", ChatFormatting.WHITE),
    UNCOMMON("uncommon", ChatFormatting.GREEN),
    RARE("rare", ChatFormatting.AQUA),
    ULTRA_RARE("ultra-rare", ChatFormatting.LIGHT_PURPLE);

    companion object {
        /**
         * Normalizes before matching: " Ultra_Rare " becomes "ultra-rare" and gives ULTRA_RARE;
         * unknown keys give null.
         */
        fun fromConfigKey(value: String) = entries.firstOrNull { it.configKey == value.trim().lowercase().replace('_', '-').replace(' ', '-') }
    }
}
