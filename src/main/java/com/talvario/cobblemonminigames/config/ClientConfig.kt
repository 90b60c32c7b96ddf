/*
 * Holds the client's sound volume and sound channel, read from client.yml in the
 * cobblemonminigames config folder. reload creates the file with defaults if it is absent, parses
 * both keys leniently into the two volatile fields, then writes back any keys the file lacks.
 * loadConfig takes the same path. Any failure while reading or writing is logged rather than
 * thrown.
 */
package com.talvario.cobblemonminigames.config

import com.talvario.cobblemonminigames.MiniGamesArcade
import org.yaml.snakeyaml.Yaml
import dev.architectury.platform.Platform
import net.minecraft.sounds.SoundSource
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

@OnlyIn(Dist.CLIENT)
object ClientConfig {
    private const val CONFIG_FILE = "client.yml"
    private const val VOLUME_KEY = "volume"
    private const val CHANNEL_KEY = "channel"
    private const val DEFAULT_VOLUME = 1.0
    private val DEFAULT_CHANNEL = SoundSource.MASTER

    /**
     * Volatile so a value set by reload on one thread is seen by readers on others; the private
     * setter means only this object changes it.
     */
    @Volatile
    var volume: Float = DEFAULT_VOLUME.toFloat()
        private set
    @Volatile
    var channel: SoundSource = DEFAULT_CHANNEL
        private set

    fun loadConfig() {
        reload()
    }

    fun reload() {
        // With no resolvable config folder, reload does nothing and the current values stay.
        val path = configPath() ?: return
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.parent)
                write(path, defaults())
                MiniGamesArcade.LOGGER.info("Created default ${CONFIG_FILE}")
            }

            @Suppress("UNCHECKED_CAST")
            val loaded = Files.newBufferedReader(path).use {
                // An empty file loads as null and a non-mapping top level fails the cast; both
                // become an empty map, so every key falls back to its default.
                Yaml().load<Any?>(it) as? Map<Any?, Any?> ?: emptyMap()
            }
            volume = parseVolume(loaded[VOLUME_KEY])
            channel = parseChannel(loaded[CHANNEL_KEY])
            // Runs after parsing, so a failed write-back is logged but the new values stay
            // applied.
            addMissingDefaults(path, loaded)
        } catch (e: Throwable) {
            MiniGamesArcade.LOGGER.error("Failed to load ${CONFIG_FILE}: ${e.message}")
        }
    }

    private fun defaults(): Map<String, Any> = linkedMapOf(
        VOLUME_KEY to DEFAULT_VOLUME,
        CHANNEL_KEY to DEFAULT_CHANNEL.getName()
    )

    private fun addMissingDefaults(path: Path, loaded: Map<*, *>) {
        val defaults = defaults()
        // Rewrites only when a key is missing, so a complete file is left untouched.
        if (defaults.keys.all { loaded.containsKey(it) }) {
            return
        }

        // Copying the loaded map keeps the user's keys, values and order, and putIfAbsent fills
        // only the gaps; for example, a file holding just volume: 0.4 gains channel: master after
        // it.
        val merged = LinkedHashMap<Any?, Any?>(loaded)
        defaults.forEach { (key, value) -> merged.putIfAbsent(key, value) }
        write(path, merged)
        MiniGamesArcade.LOGGER.info("Updated ${CONFIG_FILE} with missing defaults")
    }

    private fun write(path: Path, data: Map<*, *>) {
        Files.newBufferedWriter(path).use { ConfigYaml.dump(data, it) }
    }

    private fun parseVolume(value: Any?): Float {
        val number = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }

        // Null, unparsable text, NaN and infinity all give 1.0, but only a present value logs a
        // warning, so an absent key stays silent.
        if (number == null || !number.isFinite()) {
            if (value != null) {
                MiniGamesArcade.LOGGER.warn("[${CONFIG_FILE}] $VOLUME_KEY must be a number from 0.0 to 1.0; using $DEFAULT_VOLUME")
            }
            return DEFAULT_VOLUME.toFloat()
        }

        // Finite out-of-range values are clamped rather than rejected: 1.7 becomes 1.0 and -2
        // becomes 0.0.
        return number.coerceIn(0.0, 1.0).toFloat()
    }

    private fun parseChannel(value: Any?): SoundSource {
        // Non-strings, null and blank values give the default without a warning.
        val name = (value as? String)?.trim()?.lowercase(Locale.ROOT) ?: return DEFAULT_CHANNEL
        if (name.isEmpty()) return DEFAULT_CHANNEL

        // Matching ignores case and surrounding spaces and checks both the vanilla id and the enum
        // constant name, so " Music " resolves to the music channel.
        return SoundSource.entries.firstOrNull { it.getName() == name || it.name.lowercase(Locale.ROOT) == name }
            ?: run {
                MiniGamesArcade.LOGGER.warn(
                    "[$CONFIG_FILE] Unknown $CHANNEL_KEY '$value'; using ${DEFAULT_CHANNEL.getName()}. " +
                        "Valid values: ${SoundSource.entries.joinToString { it.getName() }}"
                )
                DEFAULT_CHANNEL
            }
    }

    private fun configPath(): Path? {
        return try {
            Platform.getConfigFolder().resolve("cobblemonminigames").resolve(CONFIG_FILE)
        } catch (_: Throwable) {
            null
        }
    }
}
