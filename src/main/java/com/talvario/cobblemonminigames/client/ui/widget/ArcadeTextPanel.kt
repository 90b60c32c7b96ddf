/*
 * Builds a window-styled panel of the given size centered on a point, holding one label that is
 * inset by the padding and vertically centered. It draws the panel pushed forward in depth so it
 * sits over other screen content. The constructor computes all the geometry once, using the client
 * font. render only wraps the panel draw in a pose push, translate and pop.
 */
package com.talvario.cobblemonminigames.client.ui.widget

import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
internal class ArcadeTextPanel(
    centerX: Int,
    centerY: Int,
    width: Int,
    height: Int,
    text: Component,
    padding: Int = PADDING,
) {
    private val panel: UiPanel

    init {
        // Negative padding is clamped to zero, so padding can never widen the text area beyond the
        // panel.
        val paddingPx = padding.coerceAtLeast(0)
        // Integer division places odd sizes one pixel to the left; width 101 centered at 50 gives
        // x = 0.
        val x = centerX - width / 2
        val y = centerY - height / 2
        val textWidth = width - paddingPx * 2
        val minecraft = Minecraft.getInstance()
        val font = minecraft.font
        // Centers one font line in the padded height, then shifts it down one pixel. With y 100,
        // padding 6, height 30 and lineHeight 9: 100 + 6 + (30 - 12 - 9) / 2 + 1 = 111.
        val textY = y +
            paddingPx +
            (height - paddingPx * 2 - font.lineHeight) / 2 +
            TEXT_VERTICAL_CENTER_OFFSET
        panel = UiPanel(
            x = x,
            y = y,
            width = width,
            height = height,
            style = UiPanelStyle.WINDOW,
        ).apply {
            add(
                UiLabel(
                    x = x + paddingPx,
                    y = textY,
                    width = textWidth,
                    text = text,
                    color = ArcadeTheme.PANEL_TEXT_COLOR,
                    shadow = false,
                    shadowColor = ArcadeTheme.PANEL_TEXT_SHADOW,
                ),
            )
        }
    }

    fun render(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        graphics.pose().pushPose()
        // The z translation lets the panel draw over content at lower depth. popPose restores the
        // matrix so later draws are not shifted.
        graphics.pose().translate(0.0f, 0.0f, MODAL_Z)
        panel.render(graphics, mouseX, mouseY, partialTick)
        graphics.pose().popPose()
    }

    companion object {
        private const val PADDING = 6
        private const val TEXT_VERTICAL_CENTER_OFFSET = 1
        private const val MODAL_Z = 400.0f
    }
}
