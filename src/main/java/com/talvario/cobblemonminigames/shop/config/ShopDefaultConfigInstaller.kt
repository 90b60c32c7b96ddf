/*
 * Copies the bundled YAML shop files from the classpath resource directory into a target
 * directory, skipping any file already there. When the resource URI maps to a plain path, the
 * files are copied straight from it. Otherwise a file system is opened on the jar, or an open one
 * is reused, and it is closed only if this code opened it. Failures are logged, not thrown.
 */
package com.talvario.cobblemonminigames.shop.config

import com.talvario.cobblemonminigames.MiniGamesArcade
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

object ShopDefaultConfigInstaller {
    private const val SHOP_RESOURCE_PATH = "config/cobblemonminigames/shop"
    private val logger = MiniGamesArcade.LOGGER

    fun install(targetDir: Path) {
        // Returns silently when the resource directory is not on the classpath.
        val location = javaClass.classLoader.getResource(SHOP_RESOURCE_PATH) ?: return
        runCatching {
            val uri = location.toURI()
            // Path.of throws for a jar: URI whose file system is not open; null then sends control
            // to the jar branch below.
            val directPath = runCatching { Path.of(uri) }.getOrNull()
            if (directPath != null) {
                copyFiles(directPath, targetDir)
                // runCatching is inline, so this return leaves install entirely and skips the jar
                // branch.
                return
            }

            // Resources packed in a jar can only be listed through a file system opened on the jar.
            var ownsFileSystem = false
            val fileSystem = try {
                FileSystems.newFileSystem(uri, emptyMap<String, Any?>()).also { ownsFileSystem = true }
            } catch (_: FileSystemAlreadyExistsException) {
                // Another caller already opened this jar's file system, so it is reused and left
                // open.
                FileSystems.getFileSystem(uri)
            }
            try {
                val sourcePath = fileSystem.getPath(SHOP_RESOURCE_PATH)
                copyFiles(sourcePath, targetDir)
            } finally {
                // Closing a file system that another caller opened would break that caller's later
                // reads.
                if (ownsFileSystem) {
                    fileSystem.close()
                }
            }
        }.onFailure { error ->
            logger.error("Failed to install default shop configs: ${error.message}")
        }
    }

    private fun copyFiles(sourceDir: Path, targetDir: Path) {
        Files.list(sourceDir).use { paths ->
            paths
                .filter { path -> Files.isRegularFile(path) && isYamlFile(path) }
                .forEach { source ->
                    val target = targetDir.resolve(source.fileName.toString())
                    // Existing targets are never overwritten; without this check Files.copy would
                    // throw FileAlreadyExistsException and log an error.
                    if (Files.exists(target)) {
                        return@forEach
                    }
                    // A failed copy is logged for that file only, and the remaining files are
                    // still copied.
                    runCatching {
                        Files.copy(source, target)
                    }.onSuccess {
                        logger.info("Copied default shop file: ${source.fileName}")
                    }.onFailure { error ->
                        logger.error("Failed to copy ${source.fileName}: ${error.message}")
                    }
                }
        }
    }

    private fun isYamlFile(path: Path): Boolean {
        // Lowercasing makes the match case-insensitive, so "Prices.YML" counts as YAML.
        val name = path.fileName.toString().lowercase()
        return name.endsWith(".yml") || name.endsWith(".yaml")
    }
}
