/*
 * Maps each mini-game's named actions to GLFW key codes, using a YAML file in the platform config
 * folder over built-in defaults. The first call to matches, or a call to reload, runs
 * buildResolved. That reads the user file through readUserConfig, which creates the file or adds
 * to it, and then turns each key name into a code with resolveKey. The result is cached in the
 * volatile resolved map that every lookup reads.
 */
package com.talvario.cobblemonminigames.config

import com.talvario.cobblemonminigames.MiniGamesArcade
import org.yaml.snakeyaml.Yaml
import dev.architectury.platform.Platform
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.lwjgl.glfw.GLFW
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

@OnlyIn(Dist.CLIENT)
object KeybindsConfig {
    /**
     * These identifiers serve as top-level keys in the YAML file and in DEFAULTS, and callers pass
     * them to matches as the game.
     */
    const val ROULETTE = "roulette"
    const val SNAKE = "snake"
    const val FLAPPY_BIRD = "flappybird"
    const val DERBY = "derby"
    const val BLOCK_STACKER = "blockstacker"
    const val SLOT_MACHINE = "slotmachine"
    const val VOLTORB_FLIP = "voltorbflip"
    const val BLACKJACK = "blackjack"
    const val GACHA = "gacha"
    const val PINBALL = "pinball"

    private const val CONFIG_FILE = "keybinds.yml"

    /**
     * Older gacha confirm default; files still holding exactly this list are
     * upgraded to the current default on load.
     */
    private val LEGACY_GACHA_CONFIRM_DEFAULT = listOf("KEY_SPACE", "KEY_ENTER", "KEY_KP_ENTER")

    /**
     * Only games and actions listed here can ever resolve, because buildResolved iterates this map
     * and ignores any other user entries. It is also the content written for a new file, and each
     * action's list is the fallback when user names yield no key.
     */
    private val DEFAULTS: Map<String, Map<String, List<String>>> = linkedMapOf(
        PINBALL to linkedMapOf(
            "start" to listOf("KEY_SPACE", "KEY_ENTER"),
            "left_flipper" to listOf("KEY_A", "KEY_Z"),
            "right_flipper" to listOf("KEY_D", "KEY_X"),
            "quit" to listOf("KEY_ESCAPE"),
        ),
        ROULETTE to linkedMapOf(
            "confirm" to listOf("KEY_SPACE", "KEY_ENTER", "KEY_A"),
            "quit" to listOf("KEY_ESCAPE"),
            "up" to listOf("KEY_UP"),
            "down" to listOf("KEY_DOWN"),
            "left" to listOf("KEY_LEFT"),
            "right" to listOf("KEY_RIGHT"),
            "bet_up" to listOf("KEY_KP_ADD", "KEY_EQUAL"),
            "bet_down" to listOf("KEY_KP_SUBTRACT", "KEY_MINUS"),
        ),
        SNAKE to linkedMapOf(
            "start" to listOf("KEY_SPACE", "KEY_ENTER", "KEY_A"),
            "quit" to listOf("KEY_ESCAPE"),
            "up" to listOf("KEY_UP"),
            "down" to listOf("KEY_DOWN"),
            "left" to listOf("KEY_LEFT"),
            "right" to listOf("KEY_RIGHT"),
        ),
        FLAPPY_BIRD to linkedMapOf(
            "flap" to listOf("KEY_SPACE", "KEY_A", "KEY_UP", "KEY_ENTER"),
            "quit" to listOf("KEY_ESCAPE"),
        ),
        DERBY to linkedMapOf(
            "confirm" to listOf("KEY_SPACE", "KEY_ENTER", "KEY_A"),
            "back" to listOf("KEY_B", "KEY_BACKSPACE"),
            "quit" to listOf("KEY_ESCAPE"),
            "up" to listOf("KEY_UP"),
            "down" to listOf("KEY_DOWN"),
            "left" to listOf("KEY_LEFT"),
            "right" to listOf("KEY_RIGHT"),
        ),
        VOLTORB_FLIP to linkedMapOf(
            "confirm" to listOf("KEY_SPACE", "KEY_ENTER", "KEY_A"),
            "back" to listOf("KEY_B", "KEY_BACKSPACE"),
            "quit" to listOf("KEY_ESCAPE"),
            "up" to listOf("KEY_UP"),
            "down" to listOf("KEY_DOWN"),
            "left" to listOf("KEY_LEFT"),
            "right" to listOf("KEY_RIGHT"),
            "note_prev" to listOf("KEY_Q", "KEY_LEFT_BRACKET"),
            "note_next" to listOf("KEY_E", "KEY_RIGHT_BRACKET"),
        ),
        BLOCK_STACKER to linkedMapOf(
            "primary" to listOf("KEY_SPACE", "KEY_ENTER", "KEY_A"),
            "left" to listOf("KEY_LEFT"),
            "right" to listOf("KEY_RIGHT"),
            "back" to listOf("KEY_B"),
            "quit" to listOf("KEY_ESCAPE"),
        ),
        SLOT_MACHINE to linkedMapOf(
            "primary" to listOf("KEY_A", "KEY_SPACE", "KEY_ENTER"),
            "bet" to listOf("KEY_DOWN"),
            "max_bet" to listOf("KEY_UP"),
            "info" to listOf("KEY_I"),
            "quit" to listOf("KEY_ESCAPE"),
        ),
        BLACKJACK to linkedMapOf(
            "confirm" to listOf("KEY_A", "KEY_SPACE", "KEY_ENTER"),
            "quit" to listOf("KEY_B", "KEY_ESCAPE"),
            "up" to listOf("KEY_UP"),
            "down" to listOf("KEY_DOWN"),
        ),
        GACHA to linkedMapOf(
            "confirm" to listOf("KEY_SPACE", "KEY_ENTER", "KEY_KP_ENTER", "KEY_A"),
            "quit" to listOf("KEY_ESCAPE"),
            "up" to listOf("KEY_UP"),
            "down" to listOf("KEY_DOWN"),
            "left" to listOf("KEY_LEFT"),
            "right" to listOf("KEY_RIGHT"),
        ),
    )

    // Cached user overrides with defaults merged, resolved to GLFW key codes.
    @Volatile
    private var resolved: Map<String, Map<String, IntArray>>? = null

    /**
     * Returns false for an unknown game or action, or when an action resolved to no keys. The
     * first call loads the file.
     */
    fun matches(game: String, action: String, keyCode: Int): Boolean {
        return ensureLoaded()[game]?.get(action)?.contains(keyCode) == true
    }

    /**
     * Rebuilds the whole map and swaps it in with one volatile write, so readers see either the
     * old map or the new one.
     */
    fun reload() {
        resolved = buildResolved()
    }

    fun loadConfig() = reload()

    /**
     * If two threads find the cache empty at once, both build a map and the later assignment
     * stays.
     */
    private fun ensureLoaded(): Map<String, Map<String, IntArray>> {
        resolved?.let { return it }
        return buildResolved().also { resolved = it }
    }

    private fun buildResolved(): Map<String, Map<String, IntArray>> {
        val userData = readUserConfig()
        return DEFAULTS.mapValues { (game, actions) ->
            val userGame = userData[game] as? Map<String, Any> ?: emptyMap<String, Any>()
            actions.mapValues { (action, defaultNames) ->
                val userNames = readKeyNames(userGame[action])
                // For example, a missing or empty `confirm` uses the defaults. `[KEY_FOO, KEY_B]`
                // keeps only the code for B, while `[KEY_FOO]` alone resolves nothing and falls
                // back to the default names below.
                val names = if (userNames.isNullOrEmpty()) defaultNames else userNames
                val keys = names.mapNotNull { resolveKey(it) }.toIntArray()
                if (keys.isEmpty()) defaultNames.mapNotNull { name -> resolveKey(name) }.toIntArray() else keys
            }
        }
    }

    private fun readUserConfig(): Map<String, Any> {
        val path = configPath() ?: return emptyMap()
        // Any exception while reading or parsing is logged and gives an empty map, so every
        // binding falls back to DEFAULTS.
        return runCatching {
            // On first run the defaults are written out and an empty map is returned, so the
            // built-in values apply without reading the new file back.
            if (!Files.exists(path)) {
                writeDefaults(path)
                emptyMap()
            } else {
                val loaded = Files.newBufferedReader(path)
                    .use { reader -> Yaml().load<Any>(reader) as? Map<String, Any> ?: emptyMap() }
                ensureCurrentDefaults(path, loaded)
            }
        }.onFailure { MiniGamesArcade.LOGGER.error("Failed to load keybinds.yml: ${it.message}") }
            .getOrDefault(emptyMap())
    }

    private fun writeDefaults(path: Path) {
        runCatching {
            Files.newBufferedWriter(path).use { writer ->  ConfigYaml.dump(DEFAULTS, writer) }
            MiniGamesArcade.LOGGER.info("Created default keybinds.yml")
        }.onFailure { MiniGamesArcade.LOGGER.error("Failed to create keybinds.yml: ${it.message}") }
    }

    /**
     * Adds whole games that are absent at the top level. Actions missing inside an existing game
     * are not written, though buildResolved still fills them from DEFAULTS.
     */
    private fun ensureCurrentDefaults(path: Path, loaded: Map<String, Any>): Map<String, Any> {
        val missingGames = DEFAULTS.keys.filterNot { loaded.containsKey(it) }
        val merged = LinkedHashMap<String, Any>(loaded)
        missingGames.forEach { merged[it] = DEFAULTS.getValue(it) }

        // Replace the old gacha confirm default with the current one.
        val gacha = merged["gacha"] as? Map<String, Any>
        val confirm = readKeyNames(gacha?.get("confirm"))
        // Needs exact list equality, order included. `[KEY_ENTER, KEY_SPACE, KEY_KP_ENTER]` or a
        // single string is left as the user wrote it.
        val migrateGacha = confirm == LEGACY_GACHA_CONFIRM_DEFAULT
        if (migrateGacha) {
            merged["gacha"] = LinkedHashMap<String, Any>(gacha).also {
                it["confirm"] = DEFAULTS.getValue(GACHA).getValue("confirm")
            }
        }

        // The file is rewritten only when something was added or migrated.
        if (missingGames.isEmpty() && !migrateGacha) return loaded

        // A failed rewrite is logged and not rethrown, so the user's bindings still load.
        runCatching { Files.newBufferedWriter(path).use { writer -> ConfigYaml.dump(merged, writer) } }
            .onFailure { MiniGamesArcade.LOGGER.error("Failed to update keybinds.yml: ${it.message}") }
        // The merged map is returned even if the write failed, so this load uses the upgraded
        // values.
        return merged
    }

    /** Accepts both a single key (`KEY_SPACE`) and a list of keys under one action. */
    private fun readKeyNames(value: Any?): List<String>? = when (value) {
        is String -> listOf(value)
        is List<*> -> value.filterIsInstance<String>()
        else -> null
    }

    /**
     * Returns null if the folder cannot be created. readUserConfig then uses no file and writes
     * nothing.
     */
    private fun configPath(): Path? = runCatching {
        val dir = Platform.getConfigFolder().resolve("cobblemonminigames")
        Files.createDirectories(dir)
        dir.resolve(CONFIG_FILE)
    }.getOrNull()

    /**
     * Looks up a key name such as `KEY_SPACE`, `SPACE` or `GLFW_KEY_SPACE`
     * as a constant on [GLFW]; returns null if none matches.
     */
    private fun resolveKey(name: String): Int? {
        // For example, " glfw_key_a " becomes "KEY_A" and "space" becomes "SPACE".
        val stripped = name.trim().uppercase(Locale.ROOT).removePrefix("GLFW_")
        if (stripped.isBlank()) return null

        // "SPACE" yields GLFW_SPACE and then GLFW_KEY_SPACE, and the second one matches.
        // "KEY_SPACE" yields only GLFW_KEY_SPACE.
        val candidates = buildList {
            add("GLFW_$stripped")
            if (!stripped.startsWith("KEY_")) add("GLFW_KEY_$stripped")
        }

        candidates.forEach { fieldName ->
            runCatching {
                // Reflection accepts any public int field of GLFW whose name matches. A missing
                // field or a failed read is caught, and the next candidate is tried.
                GLFW::class.java.getField(fieldName).getInt(null)
            }.getOrNull()?.let { return it }
        }

        return null
    }
}
