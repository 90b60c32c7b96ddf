/*
 * A 16 by 16 tooltip icon that draws one item stack at the position and alpha it is given. Whether
 * item decorations appear is fixed at construction, and the drawing is delegated to
 * renderIsolatedItemIcon.
 */
package com.talvario.cobblemonminigames.client.ui.widget

import com.talvario.cobblemonminigames.client.ui.renderIsolatedItemIcon
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.world.item.ItemStack
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
internal class ItemTooltipIcon(
    private val stack: ItemStack,
    private val showDecorations: Boolean = true,
) : TooltipIcon(width = 16, height = 16) {
    override fun render(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        alpha: Float,
        partialTick: Float,
    ) {
        graphics.renderIsolatedItemIcon(
            stack = stack,
            x = x,
            y = y,
            alpha = alpha,
            showDecorations = showDecorations,
        )
    }
}
