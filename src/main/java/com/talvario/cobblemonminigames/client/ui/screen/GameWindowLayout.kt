/*
 * Describes the fixed pixel geometry of a game window texture: its size, an origin offset, a title
 * plate box, and optional coin-slot and side-panel boxes, where null means that element is absent.
 * The companion holds the ready-made presets.
 */
package com.talvario.cobblemonminigames.client.ui.screen

data class GameWindowLayout(
    val textureWidth: Int,
    val textureHeight: Int,
    val originX: Int,
    val originY: Int,
    val titlePlate: Box,
    val coinSlot: Box? = null,
    val sidePanel: Box? = null
) {
    data class Box(val x: Int, val y: Int, val width: Int, val height: Int)

    companion object {
        val STANDARD = GameWindowLayout(
            textureWidth = 256,
            textureHeight = 204,
            originX = 8,
            originY = 36,
            titlePlate = Box(x = 72, y = 18, width = 112, height = 16)
        )

        /**
         * Same as STANDARD plus a coin slot to the right of the title plate, which ends at 72 +
         * 112 = 184.
         */
        val COINS = STANDARD.copy(
            coinSlot = Box(x = 188, y = 18, width = 60, height = 16)
        )

        /**
         * Built from scratch rather than copied, since the texture width, originX and both boxes
         * differ from STANDARD.
         */
        val COINS_NARROW = GameWindowLayout(
            textureWidth = 224,
            textureHeight = 204,
            originX = -8,
            originY = 36,
            titlePlate = Box(x = 44, y = 18, width = 100, height = 16),
            coinSlot = Box(x = 156, y = 18, width = 60, height = 16)
        )

        /**
         * The title stays centered (123 + 112 / 2 = 179 = 358 / 2), and the side panel spans
         * 254..350.
         */
        val SIDE_PANEL = GameWindowLayout(
            textureWidth = 358,
            textureHeight = 188,
            originX = 8,
            originY = 36,
            titlePlate = Box(x = 123, y = 18, width = 112, height = 16),
            sidePanel = Box(x = 254, y = 36, width = 96, height = 144)
        )
    }
}
