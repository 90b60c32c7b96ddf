/*
 * Fits a fixed logical canvas, plus optional insets, into the screen minus a margin on each side,
 * with uniform scaling and centering. update stores the scale and origin. begin, end, the
 * toLogical conversions and enableScissor all read those stored values, so update must run first
 * whenever the screen or canvas size changes. begin and end must be paired with the same scissor
 * flag.
 */
package com.talvario.cobblemonminigames.client.ui.core

import net.minecraft.client.gui.GuiGraphics
import kotlin.math.roundToInt

/**
 * Viewport lógico reutilizable para mantener una resolución fija con escala proporcional y centrado.
 */
class LogicalViewport(
    private val margin: Int,
    private val minScale: Float = 0.01f,
    private val maxScale: Float = Float.MAX_VALUE,
) {
    var logicalWidth = 0
        private set
    var logicalHeight = 0
        private set
    var scale = 1f
        private set
    var originX = 0
        private set
    var originY = 0
        private set

    fun update(
        screenWidth: Int,
        screenHeight: Int,
        logicalWidth: Int,
        logicalHeight: Int,
        insetLeft: Int = 0,
        insetTop: Int = 0,
        insetRight: Int = 0,
        insetBottom: Int = 0,
    ) {
        require(logicalWidth > 0 && logicalHeight > 0)
        this.logicalWidth = logicalWidth
        this.logicalHeight = logicalHeight
        val totalWidth = logicalWidth + insetLeft + insetRight
        val totalHeight = logicalHeight + insetTop + insetBottom
        val availableWidth = (screenWidth - margin * 2).coerceAtLeast(1)
        val availableHeight = (screenHeight - margin * 2).coerceAtLeast(1)
        // Example: a 400x300 screen, margin 10 and a 200x100 canvas give 380x280 available space,
        // ratios 1.9 and 2.8, so the scale is 1.9.
        scale =
            minOf(
                availableWidth.toFloat() / totalWidth,
                availableHeight.toFloat() / totalHeight,
            ).coerceIn(minScale, maxScale)
        // Centres the whole scaled box including insets, then shifts past the left and top insets.
        // In the example, originX = (400-380)/2 = 10 and originY = (300-190)/2 = 55.
        originX = ((screenWidth - totalWidth * scale) / 2f + insetLeft * scale).toInt()
        originY = ((screenHeight - totalHeight * scale) / 2f + insetTop * scale).toInt()
    }

    /**
     * Inverse of begin's transform. toInt truncates toward zero, so points up to one logical unit
     * left of the origin still map to 0.
     */
    fun toLogicalX(screenX: Int) = ((screenX - originX) / scale).toInt()

    fun toLogicalY(screenY: Int) = ((screenY - originY) / scale).toInt()

    fun begin(
        graphics: GuiGraphics,
        scissor: Boolean = false,
    ) {
        // The clip covers only the logical area, not the insets, and is set before the pose is
        // pushed.
        if (scissor) {
            graphics.enableScissor(
                originX,
                originY,
                originX + (logicalWidth * scale).roundToInt(),
                originY + (logicalHeight * scale).roundToInt(),
            )
        }
        graphics.pose().pushPose()
        graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0f)
        graphics.pose().scale(scale, scale, 1f)
    }

    fun end(
        graphics: GuiGraphics,
        scissor: Boolean = false,
    ) {
        // Undoes begin in reverse order.
        graphics.pose().popPose()
        if (scissor) graphics.disableScissor()
    }

    /** Recorta con coordenadas lógicas y conversión proporcional a coordenadas de pantalla. */
    fun enableScissor(
        graphics: GuiGraphics,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // With scale 2 and origin (10,55), a logical left of 5 becomes screen x 20.
        graphics.enableScissor(
            originX + (left * scale).roundToInt(),
            originY + (top * scale).roundToInt(),
            originX + (right * scale).roundToInt(),
            originY + (bottom * scale).roundToInt(),
        )
    }
}
