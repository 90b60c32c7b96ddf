package com.talvario.cobblemonminigames.client.ui

import com.talvario.cobblemonminigames.client.dev.ScreenCaptureRoutine
import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

/** Backdrop global del arcade con magenta opaco durante la captura de pantalla. */
fun GuiGraphics.drawArcadeBackdrop() {
    val window = Minecraft.getInstance().window
    val color =
        if (
            ScreenCaptureRoutine
                .active
        ) {
            // Opaque magenta while capture is active, so the backdrop is a solid flat colour.
            ScreenCaptureRoutine.CHROMA_KEY
        } else {
            // Otherwise a translucent tint, with alpha 0x99, over whatever is behind the screen.
            ArcadeTheme.BACKDROP_OVERLAY
        }
    fill(0, 0, window.guiScaledWidth, window.guiScaledHeight, color)
}

/**
 * Renderiza un icono de ítem con alfa y escala propios, vaciando el batch de GUI antes y después
 * y restaurando el color blanco del shader al terminar.
 */
fun GuiGraphics.renderIsolatedItemIcon(
    stack: ItemStack,
    x: Int,
    y: Int,
    alpha: Float = 1f,
    scale: Float = 1f,
    showDecorations: Boolean = false,
    font: Font = Minecraft.getInstance().font,
) {
    if (stack.isEmpty) return

    // Flushing first keeps earlier batched GUI draws from picking up this icon's alpha and
    // transform.
    flush()
    pose().pushPose()
    try {
        pose().translate(x.toFloat(), y.toFloat(), 0f)
        if (scale != 1f) pose().scale(scale, scale, 1f)
        RenderSystem.enableBlend()
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha)
        renderItem(stack, 0, 0)
        if (showDecorations) renderItemDecorations(font, stack, 0, 0)
    } finally {
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
        pose().popPose()
        flush()
    }
}

/**
 * The cost is shown as at least 1, so a cost of zero or less still reads as 1.
 */
fun noCoinsDialogLines(
    baseKeys: Array<String>,
    cost: Int,
): List<Component> =
    baseKeys.map { key -> Component.translatable(key) } +
        Component.translatable("text.cobblemonminigames.no_coins.cost", cost.coerceAtLeast(1))
