package com.talvario.cobblemonminigames.client.ui.core

import net.minecraft.client.gui.GuiGraphics
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/** Base de los componentes de UI: un rectángulo con posición, tamaño y visibilidad. */
@OnlyIn(Dist.CLIENT)
abstract class UiComponent(
    var x: Int,
    var y: Int,
    var width: Int,
    var height: Int,
) {
    var visible = true

    /**
     * Right and bottom edges are exclusive; visibility is left to the caller.
     */
    fun isMouseOver(
        mouseX: Int,
        mouseY: Int,
    ): Boolean = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height

    /**
     * The GuiGraphics overload below wraps into this one, so subclasses only implement the
     * UiContext form.
     */
    abstract fun render(
        context: UiContext,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    )

    /**
     * Entry point for screens that only hold a GuiGraphics; draws with the client font and
     * ArcadeTheme.
     */
    fun render(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) = render(UiContext.minecraft(graphics), mouseX, mouseY, partialTick)

    /**
     * Returns true when the click was handled; the default ignores it.
     */
    open fun mouseClicked(
        mouseX: Int,
        mouseY: Int,
    ): Boolean = false
}
