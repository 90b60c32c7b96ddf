/*
 * Turns one YAML shop file into a ShopConfigSource, then into categories, subcategories and
 * entries, dropping each invalid piece with a one-time log message. read loads the root map and
 * works out the catalog id, required mods and enabled flag. parseCategories then walks the stored
 * root: each category parses its subcategories, and each subcategory parses its entries. Each
 * entry goes to item or Pokémon parsing according to its type. Items are checked against the
 * game's item registry and Pokémon against Cobblemon species, and logged keys build up across
 * calls until resetWarnings clears them.
 */
package com.talvario.cobblemonminigames.shop.config

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.shop.model.ItemEntry
import com.talvario.cobblemonminigames.shop.model.MAX_SHOP_ITEM_QUANTITY
import com.talvario.cobblemonminigames.shop.model.MAX_SHOP_PRICE
import com.talvario.cobblemonminigames.shop.model.PokemonEntry
import com.talvario.cobblemonminigames.shop.model.RewardRarity
import com.talvario.cobblemonminigames.shop.model.ShopCategory
import com.talvario.cobblemonminigames.shop.model.ShopEntry
import com.talvario.cobblemonminigames.shop.model.ShopSubcategory
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Items

object ShopYamlParser {

    private val logger = MiniGamesArcade.LOGGER
    /**
     * Keyed by rarityName, so parseEntry must lowercase the YAML value before looking it up.
     */
    private val validRarities: Map<String, RewardRarity> =
        RewardRarity.entries.associateBy { it.rarityName }
    /**
     * Holds the keys already logged by warnOnce and errorOnce, which share this set. Only
     * resetWarnings clears it; read does not.
     */
    private val invalidWarnings = mutableSetOf<String>()
    /**
     * SafeConstructor builds only standard YAML types such as maps, lists, strings, numbers and
     * booleans, so the casts below only ever see those.
     */
    private val yaml = Yaml(SafeConstructor(LoaderOptions()))

    /**
     * Call this before reloading, so that problems still present in the files are logged again.
     */
    fun resetWarnings() {
        invalidWarnings.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun read(file: Path): ShopConfigSource {
        // An empty document or a top-level list or scalar gives an empty map, so every key falls
        // back to its default.
        val root = Files.newBufferedReader(file).use {
            yaml.load<Any>(it) as? Map<String, Any>
        } ?: emptyMap()
        val fileName = file.fileName.toString()
        // Strips the extension in any case, so shop.yml, shop.yaml and shop.YML all give "shop".
        val legacyNamespace = fileName.replace(Regex("\\.ya?ml$", RegexOption.IGNORE_CASE), "")
        // Prefer an explicit catalog id, then the namespace key, then the file name.
        val catalogId = sequenceOf(root["catalog-id"], root["namespace"])
            .filterIsInstance<String>()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() } ?: legacyNamespace
        // The source is returned even when it is disabled; the root is kept so that
        // parseCategories can run on it later.
        return ShopConfigSource(
            fileName = fileName,
            catalogId = catalogId,
            requiredMods = parseRequiredMods(root["requires-mods"], legacyNamespace),
            enabled = isEnabled(root, fileName, "catalog '$catalogId'"),
            root = root,
        )
    }

    /**
     * A missing or non-list categories value gives no categories. The index is the raw position,
     * used in warning keys for categories without an id.
     */
    @Suppress("UNCHECKED_CAST")
    fun parseCategories(source: ShopConfigSource): List<ShopCategory> =
        ((source.root["categories"] as? List<*>) ?: emptyList<Any?>())
            .mapIndexedNotNull { index, raw -> parseCategory(raw, source, index) }

    /**
     * A missing key means enabled. Strings are trimmed and lowercased, so " Off " gives false;
     * numbers such as 0 count as invalid.
     */
    private fun isEnabled(data: Map<String, Any>, fileName: String, label: String): Boolean {
        val value = data["enabled"] ?: return true
        return when (value) {
            is Boolean -> value
            is String -> when (value.trim().lowercase()) {
                "true", "on", "yes" -> true
                "false", "off", "no" -> false
                else -> invalidEnabled(fileName, label, value)
            }
            else -> invalidEnabled(fileName, label, value)
        }
    }

    private fun invalidEnabled(fileName: String, label: String, value: Any): Boolean {
        warnOnce(
            "$fileName-enabled-$label",
            "[$fileName] $label has invalid 'enabled' value '$value'; expected true or false, keeping it enabled",
        )
        return true
    }

    /**
     * Without requires-mods, the file stem becomes the required mod, except for "cobblemon":
     * extras.yml requires "extras". List strings are trimmed and blanks are dropped, while the
     * linked set merges duplicates and keeps their order. Any other type throws from error, and
     * that exception escapes read.
     */
    private fun parseRequiredMods(raw: Any?, legacyNamespace: String): Set<String> {
        if (raw == null) {
            return if (legacyNamespace == "cobblemon") emptySet() else setOf(legacyNamespace)
        }
        val values = when (raw) {
            is String -> listOf(raw)
            is Iterable<*> -> raw.filterIsInstance<String>()
            else -> error("'requires-mods' must be a string or list")
        }
        return values.mapNotNullTo(linkedSetOf()) { it.trim().ifEmpty { null } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseCategory(raw: Any?, source: ShopConfigSource, index: Int): ShopCategory? {
        // A non-map category is dropped without any warning.
        val data = raw as? Map<String, Any> ?: return null
        val id = (data["id"] as? String)?.takeIf { it.isNotBlank() }
        if (id == null) {
            warnOnce("${source.fileName}-cat-$index", "[${source.fileName}] category #$index has no 'id'; skipping")
            return null
        }
        if (!isEnabled(data, source.fileName, "category '$id'")) return null
        val name = data["name"] as? String ?: id
        // The icon must name a registered item other than air.
        val iconItemId = (data["icon"] as? String)?.takeIf { isValidItem(it) }
        if (iconItemId == null) {
            warnOnce(
                "${source.fileName}-icon-$id",
                "[${source.fileName}] category '$id' icon missing or not loadable; skipping",
            )
            return null
        }
        val rawSubcategories = data["subcategories"] as? List<*> ?: emptyList<Any>()
        val subcategories = rawSubcategories.mapNotNull { parseSubcategory(it, source.fileName, id) }
        if (subcategories.isEmpty()) {
            // No warning when every subcategory was switched off on purpose.
            val allDisabled = rawSubcategories.isNotEmpty() && rawSubcategories.all {
                // This runs isEnabled on each subcategory a second time. Invalid values were
                // already logged under the same key, so warnOnce keeps them from logging twice. A
                // subcategory that is enabled but has no valid entries still leads to the warning.
                it is Map<*, *> && !isEnabled(it as Map<String, Any>, source.fileName, "subcategory '$id/${it["name"]}'")
            }
            if (!allDisabled) {
                warnOnce("${source.fileName}-empty-cat-$id", "[${source.fileName}] category '$id' has no subcategories; skipping")
            }
            return null
        }
        // Prefixing the catalog id means catalog "shop" with id "balls" becomes "shop:balls", so
        // equal ids in two files stay distinct.
        return ShopCategory("${source.catalogId}:$id", name, iconItemId, subcategories)
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseSubcategory(
        raw: Any?,
        fileName: String,
        categoryId: String,
    ): ShopSubcategory? {
        val data = raw as? Map<String, Any> ?: return null
        // A subcategory with no string name is dropped silently.
        val name = data["name"] as? String ?: return null
        if (!isEnabled(data, fileName, "subcategory '$categoryId/$name'")) return null
        val items = (data["items"] as? List<*>) ?: emptyList<Any>()
        val entries = items.mapNotNull { parseEntry(it, fileName, categoryId, name) }
        // A subcategory whose entries all fail is dropped here without a warning of its own.
        return if (entries.isNotEmpty()) ShopSubcategory(name, entries) else null
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseEntry(
        raw: Any?,
        fileName: String,
        categoryId: String,
        subcategoryName: String,
    ): ShopEntry? {
        val data = raw as? Map<String, Any> ?: return null
        // Lowercased, so "Item" works. A missing type reaches the else branch only after the id,
        // enabled and price checks have passed.
        val type = (data["type"] as? String)?.lowercase()
        val id = (data["id"] as? String)?.takeIf { it.isNotBlank() }
        if (id == null) {
            // The key holds no entry id, so only the first missing id in each subcategory is
            // logged.
            warnOnce("$fileName-noid-$categoryId-$subcategoryName", "[$fileName] entry under '$categoryId/$subcategoryName' missing 'id'")
            return null
        }
        if (!isEnabled(data, fileName, "entry '$categoryId/$subcategoryName/$id'")) return null
        val rawPrice = decimalValue(data["price"])
        // Compared as BigDecimal before any conversion to Long, so an oversized value such as 1e20
        // is rejected here rather than wrapping or saturating in toLong. A price of exactly
        // MAX_SHOP_PRICE is still accepted.
        if (rawPrice != null && rawPrice > BigDecimal.valueOf(MAX_SHOP_PRICE)) {
            errorOnce(
                "$fileName-price-max-$id",
                "[$fileName] entry '$id' has price ${data["price"]}, exceeding the maximum $MAX_SHOP_PRICE; skipping",
            )
            return null
        }
        // toLong drops any fraction: 2.9 becomes 2, while 0.5 becomes 0 and is rejected like
        // negatives and non-numeric strings.
        val price = rawPrice?.toLong()?.takeIf { it >= 1L }
        if (price == null) {
            warnOnce("$fileName-price-$id", "[$fileName] entry '$id' has no positive 'price'")
            return null
        }
        // A missing or unknown rarity becomes COMMON without a warning.
        val rarity = (data["rarity"] as? String)?.lowercase()?.let { validRarities[it] }
            ?: RewardRarity.COMMON

        return when (type) {
            "item" -> parseItem(data, fileName, id, price, rarity)
            "pokemon" -> parsePokemon(data, fileName, id, price, rarity)
            else -> {
                warnOnce(
                    "$fileName-type-$id",
                    "[$fileName] entry '$id' has invalid type '$type'; expected 'item' or 'pokemon'",
                )
                null
            }
        }
    }

    private fun parseItem(
        data: Map<String, Any>,
        fileName: String,
        id: String,
        price: Long,
        rarity: RewardRarity,
    ): ItemEntry? {
        if (!isValidItem(id)) {
            warnOnce("$fileName-item-$id", "[$fileName] item '$id' not registered; skipping")
            return null
        }
        // Non-finite values fall back to 1, and 2.7 becomes 2. Zero or negative values become 1,
        // while values above the limit are capped. Converting to Long before clamping keeps huge
        // doubles from wrapping as an Int would.
        val quantity = numericValue(data["quantity"])
            ?.takeIf { it.isFinite() }
            ?.let { it.toLong().coerceIn(1L, MAX_SHOP_ITEM_QUANTITY.toLong()).toInt() }
            ?: 1
        return ItemEntry(id, price, rarity, quantity)
    }

    private fun parsePokemon(
        data: Map<String, Any>,
        fileName: String,
        id: String,
        price: Long,
        rarity: RewardRarity,
    ): PokemonEntry? {
        if (!isValidPokemon(id)) {
            warnOnce("$fileName-poke-$id", "[$fileName] pokemon '$id' not found; skipping")
            return null
        }
        // 150 becomes 100, 0 becomes 1, and a missing level becomes 5. 12.9 is truncated to 12,
        // and NaN converts to 0, which then becomes 1.
        val level = numericValue(data["level"])?.toInt()?.coerceIn(1, 100) ?: 5
        // Only a YAML boolean counts, so the string "true" gives false here, unlike the handling
        // of enabled.
        val shiny = data["shiny"] as? Boolean ?: false
        val aspect = data["aspect"] as? String ?: ""
        return PokemonEntry(id, price, rarity, level, shiny, aspect)
    }

    private fun isValidItem(id: String): Boolean {
        // A malformed id makes parse throw, and that counts as invalid. The registry returns air
        // for unknown ids, so air itself is also rejected.
        val loc = runCatching { ResourceLocation.parse(id) }.getOrNull() ?: return false
        return BuiltInRegistries.ITEM.get(loc) != Items.AIR
    }

    private fun isValidPokemon(id: String): Boolean {
        val loc = runCatching { ResourceLocation.parse(id) }.getOrNull() ?: return false
        // Falls back to the path alone, so "anything:name" passes if a species is called "name".
        return PokemonSpecies.getByIdentifier(loc) != null || PokemonSpecies.getByName(loc.path) != null
    }

    private fun numericValue(value: Any?): Double? =
        when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }

    /**
     * Numbers go through toString, so a double 1.0E20 becomes BigDecimal 1E+20 and can be compared
     * exactly against the maximum.
     */
    private fun decimalValue(value: Any?): BigDecimal? =
        when (value) {
            is Number -> value.toString().toBigDecimalOrNull()
            is String -> value.trim().toBigDecimalOrNull()
            else -> null
        }

    private fun warnOnce(key: String, message: String) {
        // add returns false for a key already in the set, which suppresses the repeat.
        if (invalidWarnings.add(key)) logger.warn(message)
    }

    private fun errorOnce(key: String, message: String) {
        // Shares the set with warnOnce, so a key logged here also blocks a later warning with the
        // same key.
        if (invalidWarnings.add(key)) logger.error(message)
    }
}
