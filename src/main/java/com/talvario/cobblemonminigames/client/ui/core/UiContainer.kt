/*
 * Holds child components, drawing them in insertion order after an overridable background. Clicks
 * go to the topmost child first.
 */
package com.talvario.cobblemonminigames.client.ui.core

import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
open class UiContainer(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
) : UiComponent(x, y, width, height) {
    val children = mutableListOf<UiComponent>()

    fun <T : UiComponent> add(child: T): T {
        children += child
        return child
    }

    protected open fun renderBackground(
        context: UiContext,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) = Unit

    override fun render(
        context: UiContext,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        // A hidden container skips its background and every child.
        if (!visible) return
        renderBackground(context, mouseX, mouseY, partialTick)
        children.forEach { child ->
            if (child.visible) child.render(context, mouseX, mouseY, partialTick)
        }
    }

    override fun mouseClicked(
        mouseX: Int,
        mouseY: Int,
    ): Boolean {
        if (!visible) return false
        // Recorre de arriba hacia abajo: el último hijo añadido se dibuja encima.
        for (index in children.indices.reversed()) {
            val child = children[index]
            // Short-circuiting means mouseClicked is only called on visible, hovered children. The
            // first one returning true consumes the click, so children beneath it never see it.
            if (child.visible && child.isMouseOver(mouseX, mouseY) && child.mouseClicked(mouseX, mouseY)) return true
        }
        return false
    }
}
