/*
 * Draws one line of text in a fixed width. It first decides between shrink-to-fit and alignment,
 * then picks one of three effects: outline, custom shadow, or the font's own shadow. Every styling
 * field is mutable and read at render time. Height starts at a fixed default and is replaced by
 * the font's line height on each render.
 */
package com.talvario.cobblemonminigames.client.ui.widget

import com.talvario.cobblemonminigames.client.ui.core.UiComponent
import com.talvario.cobblemonminigames.client.ui.core.UiContext
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/** Single-line text label with deterministic alignment and optional shadow. */
@OnlyIn(Dist.CLIENT)
class UiLabel(
    x: Int,
    y: Int,
    width: Int,
    text: Component,
    align: TextAlign = TextAlign.CENTER,
    color: Int? = null,
    shadow: Boolean = false,
    shadowColor: Int? = null,
    fitToWidth: Boolean = false,
    outlineColor: Int? = null,
) : UiComponent(x, y, width, DEFAULT_LINE_HEIGHT) {
    var text: Component = text

    var align: TextAlign = align

    var color: Int? = color

    var shadow: Boolean = shadow

    var shadowColor: Int? = shadowColor

    var fitToWidth: Boolean = fitToWidth

    var outlineColor: Int? = outlineColor

    override fun render(
        context: UiContext,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        val graphics = context.graphics
        val font = context.font
        val resolvedColor = color ?: context.theme.textColor
        // Resetting height each frame makes layout and hit tests after the first render use the
        // real font line height.
        height = font.lineHeight
        val ordered = text.visualOrderText
        val textWidth = font.width(ordered)
        // Shrinking applies only when the text is wider than a positive width, and it ignores
        // align, starting at x. Width 60 with text 90 gives scale 0.667, scaled height 6 and a 1.5
        // pixel vertical offset.
        if (fitToWidth && textWidth > width && width > 0) {
            val scale = width.toFloat() / textWidth.toFloat()
            val scaledHeight = font.lineHeight * scale
            val verticalOffset = (font.lineHeight - scaledHeight) / 2.0f
            graphics.pose().pushPose()
            graphics.pose().translate(x.toFloat(), y + verticalOffset, 0.0f)
            graphics.pose().scale(scale, scale, 1.0f)
            drawText(graphics, ordered, 0, 0, font, resolvedColor)
            graphics.pose().popPose()
            return
        }
        val drawX = when (align) {
            TextAlign.LEFT -> x
            // When the text is wider than the label, CENTER and RIGHT start left of x and nothing
            // is clipped.
            TextAlign.CENTER -> x + (width - textWidth) / 2
            TextAlign.RIGHT -> x + width - textWidth
        }
        drawText(graphics, ordered, drawX, y, font, resolvedColor)
    }

    private fun drawText(
        graphics: GuiGraphics,
        ordered: FormattedCharSequence,
        drawX: Int,
        drawY: Int,
        font: Font,
        resolvedColor: Int,
    ) {
        val outline = outlineColor
        // The outline takes priority: eight copies at the surrounding one-pixel offsets, then the
        // text on top, with shadow settings ignored.
        if (outline != null) {
            for (offsetX in -1..1) {
                for (offsetY in -1..1) {
                    if (offsetX != 0 || offsetY != 0) {
                        graphics.drawString(
                            font,
                            ordered,
                            drawX + offsetX,
                            drawY + offsetY,
                            outline,
                            false,
                        )
                    }
                }
            }
            graphics.drawString(font, ordered, drawX, drawY, resolvedColor, false)
            return
        }
        val customShadow = shadowColor
        // The custom shadow is drawn only when shadow is on and a color is set. Otherwise the
        // shadow flag goes to the font's built-in shadow.
        if (shadow && customShadow != null) {
            graphics.drawString(font, ordered, drawX + 1, drawY + 1, customShadow, false)
            graphics.drawString(font, ordered, drawX, drawY, resolvedColor, false)
            return
        }
        graphics.drawString(font, ordered, drawX, drawY, resolvedColor, shadow)
    }

    private companion object {
        /**
         * This is the initial height until the first render replaces it with the font's line
         * height.
         */
        const val DEFAULT_LINE_HEIGHT = 9
    }
}
