package com.talvario.cobblemonminigames.client.ui.widget

import net.minecraft.client.gui.GuiGraphics
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * Icon shown to the left of a [UiTooltip]'s text; its fixed size is used to lay out the box.
 */
@OnlyIn(Dist.CLIENT)
abstract class TooltipIcon(
    val width: Int,
    val height: Int,
) {
    /**
     * Must stay within width by height from (x, y), because the tooltip box is laid out from those
     * two fields.
     */
    abstract fun render(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        alpha: Float,
        partialTick: Float,
    )
}
