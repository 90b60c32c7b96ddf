/*
 * Reads one YAML file per gacha machine from a "gacha" subfolder of the config directory and keeps
 * the parsed Pokémon and item lists in memory. loadConfig creates any missing file with empty
 * lists, parses each one through readLists, and then swaps in the whole result at once. Entries
 * that fail validation are logged with their 1-based position and skipped, so a single bad entry
 * never discards the rest of the file. pokemonEntries and itemEntries then serve lookups from the
 * stored map.
 */
package com.talvario.cobblemonminigames.games.gacha.config

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

object GachaListConfig {
    private const val GACHA_DIR_NAME = "gacha"
    private const val POKEMONS_KEY = "pokemons"
    private const val ITEMS_KEY = "items"
    private const val DEFAULT_ITEM_WEIGHT = 1.0
    const val MAX_ITEM_QUANTITY = 64

    /**
     * SafeConstructor limits parsing to plain maps, lists, strings and numbers, so YAML tags
     * cannot build arbitrary classes.
     */
    private val yaml = Yaml(SafeConstructor(LoaderOptions()))

    /**
     * Replaced only as a whole map, so readers on other threads see either the old lists or the
     * new ones, never a partly filled mix.
     */
    @Volatile
    private var listsByMachine: Map<GachaMachine, GachaMachineLists> = emptyLists()

    /**
     * If any file fails to read or parse, the exception escapes before the assignment, and the
     * previously loaded lists stay in place.
     */
    fun loadConfig(configDir: Path) {
        val gachaConfigDir = configDir.resolve(GACHA_DIR_NAME)
        Files.createDirectories(gachaConfigDir)

        listsByMachine = GachaMachine.entries.associateWith { machine ->
            val configFile = gachaConfigDir.resolve("${machine.id}.yml")
            if (!Files.exists(configFile)) {
                val lineSeparator = System.lineSeparator()
                // Writes both keys, so readLists will not need to append an items key to a freshly
                // created file.
                Files.writeString(configFile, "pokemons: []$lineSeparator" + "items: []$lineSeparator")
                MiniGamesArcade.LOGGER.info("Created default gacha/${machine.id}.yml")
            }
            readLists(configFile)
        }
    }

    fun pokemonEntries(machine: GachaMachine): List<GachaPokemonConfigEntry> =
        listsByMachine[machine]?.pokemons ?: emptyList()

    fun itemEntries(machine: GachaMachine): List<GachaItemConfigEntry> =
        listsByMachine[machine]?.items ?: emptyList()

    private fun readLists(configFile: Path): GachaMachineLists {
        val loaded = Files.newBufferedReader(configFile).use { yaml.load<Any?>(it) }
        // An empty file counts as an empty map; any other non-map document yields no root.
        val root = if (loaded == null) emptyMap<String, Any?>() else loaded as? Map<String, Any?>
        // Also covers an empty file, since it loads as an empty root, which then gets "items: []"
        // appended; a non-map document is left untouched.
        if (root != null && ITEMS_KEY !in root) {
            appendEmptyItemList(configFile)
        }
        val fileName = configFile.fileName.toString()

        val pokemons = ((root?.get(POKEMONS_KEY) as? Iterable<*>) ?: emptyList<Any?>())
            .mapIndexedNotNull { index, rawEntry ->
                parsePokemonEntry(rawEntry) ?: run {
                    MiniGamesArcade.LOGGER.warn(
                        "[gacha/$fileName] Pokemon entry #${index + 1} must have a non-empty id and a positive finite weight; skipping"
                    )
                    null
                }
            }
            .distinctBy { it.id.lowercase() }
        val items = ((root?.get(ITEMS_KEY) as? Iterable<*>) ?: emptyList<Any?>())
            .mapIndexedNotNull { index, rawEntry ->
                parseItemEntry(rawEntry, fileName, index) ?: run {
                    MiniGamesArcade.LOGGER.warn(
                        "[gacha/$fileName] Item entry #${index + 1} must have a non-empty id, a rarity (common, uncommon, rare or ultra-rare), a quantity of at least 1 and, if set, a positive finite weight; skipping"
                    )
                    null
                }
            }

        return GachaMachineLists(pokemons, items)
    }

    private fun appendEmptyItemList(configFile: Path) {
        val content = Files.readString(configFile)
        // For example, a file holding just "pokemons: []" with no trailing newline first gets a
        // line break, so the new key starts on its own line.
        val separator = if (content.isEmpty() || content.endsWith("\n")) {
            ""
        } else {
            System.lineSeparator()
        }
        Files.writeString(
            configFile,
            "$separator${ITEMS_KEY}: []${System.lineSeparator()}",
            StandardOpenOption.APPEND,
        )
        MiniGamesArcade.LOGGER.info("Added an empty item list to gacha/${configFile.fileName}")
    }

    private fun parsePokemonEntry(rawEntry: Any?): GachaPokemonConfigEntry? {
        val entry = rawEntry as? Map<*, *> ?: return null
        val id = (entry["id"] as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val weight = entry["weight"]?.let(::numberValue)
            ?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        return GachaPokemonConfigEntry(id, weight)
    }

    private fun parseItemEntry(rawEntry: Any?, fileName: String, index: Int): GachaItemConfigEntry? {
        val entry = rawEntry as? Map<*, *> ?: return null
        val id = (entry["id"] as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val rarity = (entry["rarity"] as? String)?.let { GachaRarity.fromConfigKey(it) } ?: return null
        // A missing quantity defaults to 1, but a key that is present with a null or non-numeric
        // value rejects the whole entry.
        val quantity = if (entry.containsKey("quantity")) {
            entry["quantity"]?.let(::numberValue)
                ?.takeIf { it.isFinite() && it >= 1.0 } ?: return null
        } else {
            1.0
        }
        val weight = if (entry.containsKey("weight")) {
            entry["weight"]?.let(::numberValue)
                ?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        } else {
            DEFAULT_ITEM_WEIGHT
        }
        if (quantity > MAX_ITEM_QUANTITY) {
            MiniGamesArcade.LOGGER.warn(
                "[gacha/$fileName] Item entry #${index + 1} quantity is above $MAX_ITEM_QUANTITY; using $MAX_ITEM_QUANTITY"
            )
        }
        // Fractions are truncated, so 2.7 becomes 2, and anything above the cap becomes 64; even
        // 1e20 ends up at 64, because toLong saturates before the cap is applied.
        return GachaItemConfigEntry(id, rarity, quantity.toLong().coerceAtMost(MAX_ITEM_QUANTITY.toLong()).toInt(), weight)
    }

    /**
     * Accepts YAML numbers or numeric strings such as " 3 "; every caller then rejects non-finite
     * results.
     */
    private fun numberValue(value: Any): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }

    /**
     * Used until loadConfig runs, so lookups made before loading return empty lists for every
     * machine.
     */
    private fun emptyLists(): Map<GachaMachine, GachaMachineLists> =
        GachaMachine.entries.associateWith { GachaMachineLists(emptyList(), emptyList()) }
}
