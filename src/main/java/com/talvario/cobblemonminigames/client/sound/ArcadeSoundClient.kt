package com.talvario.cobblemonminigames.client.sound

import com.talvario.cobblemonminigames.config.ClientConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * Tocador client-side de sonidos de partida.
 *
 * Los efectos se envían por el canal configurado en el cliente y la música por el canal MUSIC.
 * El multiplicador de configuración se aplica una sola vez sobre el volumen base. Los sonidos
 * no tienen atenuación por distancia.
 */
@OnlyIn(Dist.CLIENT)
object ArcadeSoundClient {
    /** Volumen separado para todos los sonidos UI de los minijuegos. */
    private const val UI_VOLUME = 0.25f

    fun play(sound: ResourceLocation, volume: Float, pitch: Float) {
        // An id that is not registered as a sound event is ignored silently instead of throwing.
        val event = BuiltInRegistries.SOUND_EVENT.get(sound) ?: return
        play(event, volume, pitch)
    }

    fun play(sound: SoundEvent, volume: Float = 1f, pitch: Float = 1f) {
        // The config multiplier is applied here exactly once; callers pass the unscaled base
        // volume.
        val scaledVolume = scale(volume)
        // A zero or negative result, such as a muted config, skips the sound manager entirely.
        if (scaledVolume <= 0f) return
        Minecraft.getInstance().soundManager.play(
            instance(sound, ClientConfig.channel, scaledVolume, pitch, false),
        )
    }

    /**
     * UI sounds use the fixed UI_VOLUME base, so callers cannot pass a volume; the config
     * multiplier still applies.
     */
    fun playUi(
        sound: SoundEvent,
        pitch: Float = 1f,
    ) = play(sound, UI_VOLUME, pitch)

    /**
     * Sonido cíclico de efecto. El llamador mantiene la referencia y la detiene cuando termina
     * la fase.
     */
    fun loopEffect(
        sound: SoundEvent,
        volume: Float,
    ): SimpleSoundInstance = instance(sound, ClientConfig.channel, scale(volume), 1f, true)

    /** Música ambiental del minijuego por el canal nativo de músicas. */
    fun loopMusic(
        sound: SoundEvent,
        volume: Float,
    ): SimpleSoundInstance = instance(sound, SoundSource.MUSIC, scale(volume), 1f, true)

    /**
     * Stops by location only on the configured channel, so music started with loopMusic on MUSIC
     * is not stopped here.
     */
    fun stop(sound: SoundEvent) =
        Minecraft.getInstance().soundManager.stop(sound.location, ClientConfig.channel)

    private fun scale(volume: Float) = volume * ClientConfig.volume

    /**
     * Attenuation NONE with the position at the origin and relative set to true makes the sound
     * play at full volume wherever the player stands.
     */
    private fun instance(
        sound: SoundEvent,
        source: SoundSource,
        volume: Float,
        pitch: Float,
        looping: Boolean,
    ) = SimpleSoundInstance(
        sound.location,
        source,
        volume,
        pitch,
        RandomSource.create(),
        looping,
        0,
        SoundInstance.Attenuation.NONE,
        0.0,
        0.0,
        0.0,
        true,
    )
}
