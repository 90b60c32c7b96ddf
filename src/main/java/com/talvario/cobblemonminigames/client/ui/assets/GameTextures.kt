package com.talvario.cobblemonminigames.client.ui.assets

import net.minecraft.resources.ResourceLocation

/**
 * Accesor a las texturas de UI de un minijuego.
 *
 * Las texturas viven en `textures/gui/games/<gameFolder>/<nombre>.png`. Centralizar la ruta evita
 * repetir el prefijo en cada pantalla y garantiza que todas apunten a la misma carpeta.
 */
class GameTextures(
    gameFolder: String,
) {
    private val root = "textures/gui/games/$gameFolder"

    operator fun get(path: String): ResourceLocation {
        // Adds .png only when it is missing, so "bg" and "bg.png" resolve to the same texture.
        val fileName = if (path.endsWith(".png")) path else "$path.png"
        return ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "$root/$fileName")
    }
}
