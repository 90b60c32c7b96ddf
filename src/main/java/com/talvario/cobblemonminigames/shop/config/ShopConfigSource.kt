/*
 * Holds one shop file's settings and raw YAML root for parsing.
 */
package com.talvario.cobblemonminigames.shop.config

data class ShopConfigSource(
    val fileName: String,
    val catalogId: String,
    val requiredMods: Set<String>,
    val enabled: Boolean,
    val root: Map<*, *>,
)
