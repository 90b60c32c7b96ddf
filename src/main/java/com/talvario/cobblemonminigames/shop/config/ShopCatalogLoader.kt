/*
 * Builds the shop category list from the YAML files in one directory. Files are handled in sorted
 * path order. Each is read by ShopYamlParser and skipped if it is disabled or names a mod that is
 * not loaded; otherwise it is parsed into categories. A category whose id an earlier file already
 * used is dropped, so the first file in sorted order wins. A file that throws is logged and
 * skipped, and the rest still load.
 */
package com.talvario.cobblemonminigames.shop.config

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.shop.model.ShopCategory
import dev.architectury.platform.Platform
import java.nio.file.Files
import java.nio.file.Path

object ShopCatalogLoader {
    private val logger = MiniGamesArcade.LOGGER

    fun load(shopDir: Path): List<ShopCategory> {
        if (!Files.exists(shopDir)) {
            logger.warn("Shop config dir not found: $shopDir")
            return emptyList()
        }

        ShopYamlParser.resetWarnings()
        val categories = mutableListOf<ShopCategory>()
        // Collects category ids across all files, so duplicates are caught even when they come
        // from different files.
        val categoryIds = linkedSetOf<String>()

        Files.list(shopDir).use { files ->
            files
                .filter { Files.isRegularFile(it) && isYamlFile(it) }
                .sorted()
                .forEach { file ->
                    loadFile(file, categories, categoryIds)
                }
        }

        return categories
    }

    private fun loadFile(
        file: Path,
        categories: MutableList<ShopCategory>,
        categoryIds: MutableSet<String>,
    ) {
        // Catching Throwable here means one broken file costs only its own categories, not the
        // whole load.
        try {
            val source = ShopYamlParser.read(file)
            if (!source.enabled) {
                logger.info("Skipping shop file '${file.fileName}' (disabled)")
                return
            }
            val missingMods = source.requiredMods.filterNot { Platform.isModLoaded(it) }
            if (missingMods.isNotEmpty()) {
                logger.info("Skipping shop file '${file.fileName}' (missing mods: ${missingMods.joinToString()})")
                return
            }
            val loaded = ShopYamlParser.parseCategories(source)
            loaded.forEach { category ->
                if (!categoryIds.add(category.id)) {
                    logger.warn("[${file.fileName}] duplicate category '${category.id}'; skipping")
                    return@forEach
                }
                categories.add(category)
            }
            // The count includes any duplicate categories that were skipped above.
            logger.info("Loaded shop file '${file.fileName}' (${loaded.size} categories)")
        } catch (throwable: Throwable) {
            logger.error("Failed to load shop file '${file.fileName}': ${throwable.message}")
        }
    }

    private fun isYamlFile(path: Path): Boolean {
        val name = path.fileName.toString().lowercase()
        return name.endsWith(".yml") || name.endsWith(".yaml")
    }
}
