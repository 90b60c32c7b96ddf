/*
 * Finds the shop config directory, creates it, and installs the default files only when it did not
 * exist before. It remembers the directory so that reloadRuntime can refill ShopRegistry from it.
 */
package com.talvario.cobblemonminigames.shop.config

import com.talvario.cobblemonminigames.shop.ShopRegistry
import java.nio.file.Files
import java.nio.file.Path

object ShopConfig {
    private const val SHOP_DIR_NAME = "shop"

    private var loadedShopDir: Path? = null

    fun loadConfig(configDir: Path) {
        val shopDir = configDir.resolve(SHOP_DIR_NAME)
        loadedShopDir = shopDir
        val firstInstall = !Files.exists(shopDir)
        Files.createDirectories(shopDir)
        if (firstInstall) {
            ShopDefaultConfigInstaller.install(shopDir)
        }
    }

    fun reloadRuntime() {
        // Does nothing until loadConfig has run.
        val shopDir = loadedShopDir ?: return
        ShopRegistry.replaceAll(ShopCatalogLoader.load(shopDir))
    }
}
