/*
 * Four rarity tiers, each pairing a lowercase name, a chat color and a reward sound.
 */
package com.talvario.cobblemonminigames.shop.model

import com.talvario.cobblemonminigames.registry.ModSounds
import dev.architectury.registry.registries.RegistrySupplier
import net.minecraft.ChatFormatting
import net.minecraft.sounds.SoundEvent

enum class RewardRarity(
    val rarityName: String,
    val chatColor: ChatFormatting,
    private val soundProvider: () -> RegistrySupplier<SoundEvent>
) {
    COMMON("common", ChatFormatting.GRAY, { ModSounds.COMMON_REWARD }),
    UNCOMMON("uncommon", ChatFormatting.GREEN, { ModSounds.UNCOMMON_REWARD }),
    RARE("rare", ChatFormatting.AQUA, { ModSounds.RARE_REWARD }),
    ULTRA_RARE("ultra-rare", ChatFormatting.LIGHT_PURPLE, { ModSounds.ULTRA_RARE_REWARD });

    /**
     * The lambda runs on each access, so ModSounds is read only when a sound is needed, not while
     * the enum initializes.
     */
    val sound: RegistrySupplier<SoundEvent>
        get() = soundProvider()
}
