/*
 * Sends one player an ArcadeSoundPacket built from a SoundEvent's location, so only that player
 * receives it; volume and pitch default to 1.0.
 */
package com.talvario.cobblemonminigames.sound

import dev.architectury.networking.NetworkManager
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvent

object ArcadeSounds {
    fun play(player: ServerPlayer, sound: SoundEvent, volume: Float = 1.0f, pitch: Float = 1.0f) {
        NetworkManager.sendToPlayer(
            player,
            ArcadeSoundPacket(sound.location, volume, pitch)
        )
    }
}
