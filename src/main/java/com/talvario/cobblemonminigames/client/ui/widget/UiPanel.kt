/*
 * Draws a container's background as a theme frame, choosing the theme's panel or floating frame by
 * style and passing the panel's bounds and alpha through.
 */
package com.talvario.cobblemonminigames.client.ui.widget

import com.talvario.cobblemonminigames.client.ui.core.UiContainer
import com.talvario.cobblemonminigames.client.ui.core.UiContext
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/** A container that draws a themed frame as its background, chosen by [style]. */
@OnlyIn(Dist.CLIENT)
class UiPanel(
    x: Int, y: Int, width: Int, height: Int,
    var style: UiPanelStyle = UiPanelStyle.WINDOW,
) : UiContainer(x, y, width, height) {
    /**
     * Passed unchanged to whichever theme frame is drawn.
     */
    var alpha: Float = 1f

    override fun renderBackground(context: UiContext, mouseX: Int, mouseY: Int, partialTick: Float) {
        val g = context.graphics
        // Style is read on every call, so a change shows on the next render.
        when (style) {
            UiPanelStyle.WINDOW -> context.theme.drawPanel(g, x, y, width, height, alpha)
            UiPanelStyle.FLOATING -> context.theme.drawFrameFloating(g, x, y, width, height, alpha)
        }
    }
}
