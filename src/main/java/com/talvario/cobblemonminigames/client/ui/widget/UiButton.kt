/*
 * Render chooses one of several paths. IMAGE with an icon stretches the texture over the button
 * and overlays a shrink-to-fit label. ICON with an icon delegates to the theme's square button.
 * Every other case draws the theme frame, then either a centered icon or a centered label.
 * enabledProvider is re-read on every render and click, so the enabled state can change without
 * rebuilding the button.
 */
package com.talvario.cobblemonminigames.client.ui.widget

import com.talvario.cobblemonminigames.client.ui.core.MinecraftUiSoundPlayer
import com.talvario.cobblemonminigames.client.ui.core.UiComponent
import com.talvario.cobblemonminigames.client.ui.core.UiContext
import com.talvario.cobblemonminigames.client.ui.core.UiSoundPlayer
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Clickable UI button with plain, icon and image styles.
 */
@OnlyIn(Dist.CLIENT)
class UiButton(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    label: Component,
    val style: UiButtonStyle = UiButtonStyle.PRIMARY,
    icon: ResourceLocation? = null,
    iconWidth: Int = 0,
    iconHeight: Int = 0,
    textYOffset: Int = 0,
    enabledProvider: () -> Boolean = { true },
    private val soundPlayer: UiSoundPlayer = MinecraftUiSoundPlayer,
    private val onClick: () -> Unit,
) : UiComponent(x, y, width, height) {
    // The constructor values are copied into mutable properties so callers can swap the label,
    // icon or enabled rule after construction.
    var label: Component = label
    var icon: ResourceLocation? = icon
    var iconWidth: Int = iconWidth
    var iconHeight: Int = iconHeight
    var textYOffset: Int = textYOffset
    var enabledProvider: () -> Boolean = enabledProvider

    override fun render(
        context: UiContext,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        val graphics = context.graphics
        val enabled = enabledProvider()
        // A disabled button never shows a hover state.
        val hovered = enabled && isMouseOver(mouseX, mouseY)
        val iconLocation = icon
        if (style == UiButtonStyle.IMAGE && iconLocation != null) {
            // A non-positive icon size means the texture is taken to be the button's size.
            val textureWidth = if (iconWidth > 0) iconWidth else width
            val textureHeight = if (iconHeight > 0) iconHeight else height
            val alpha = if (enabled) 1.0f else 0.55f
            RenderSystem.enableBlend()
            // The shader tint is only set when dimming, and it is reset right after the blit so
            // later draws are not left translucent.
            if (alpha < 1.0f) {
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha)
            }
            // The whole texture region is stretched onto the button rectangle, whatever its native
            // size.
            graphics.blit(
                iconLocation,
                x,
                y,
                width,
                height,
                0.0f,
                0.0f,
                textureWidth,
                textureHeight,
                textureWidth,
                textureHeight,
            )
            if (alpha < 1.0f) {
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f)
            }
            // The hover highlight is a faint white fill inset 4 pixels on every side.
            if (hovered) {
                graphics.fill(
                    x + 4,
                    y + 4,
                    x + width - 4,
                    y + height - 4,
                    0x22FFFFFF,
                )
            }
            drawImageButtonLabel(context)
            return
        }
        if (style == UiButtonStyle.ICON && iconLocation != null) {
            // The hover state is not passed to icon-only buttons.
            context.theme.drawSquareButton(
                graphics = graphics,
                x = x,
                y = y,
                width = width,
                height = height,
                texture = iconLocation,
                alpha = if (enabled) 1.0f else 0.55f,
            )
            return
        }

        // This is reached for PRIMARY, and for IMAGE or ICON without an icon. IMAGE then falls
        // back to the plain themed button.
        when (style) {
            UiButtonStyle.PRIMARY -> context.theme.drawButton(graphics, x, y, width, height, hovered, enabled)
            UiButtonStyle.IMAGE -> context.theme.drawButton(graphics, x, y, width, height, hovered, enabled)
            UiButtonStyle.ICON -> context.theme.drawIconButton(graphics, x, y, width, height, hovered, enabled)
        }

        // When an icon is set it is centered at native size and the label is not drawn.
        if (iconLocation != null) {
            graphics.blit(
                iconLocation,
                x + (width - iconWidth) / 2,
                y + (height - iconHeight) / 2,
                0.0f,
                0.0f,
                iconWidth,
                iconHeight,
                iconWidth,
                iconHeight,
            )
            return
        }

        val font = context.font
        val ordered = label.visualOrderText
        // Centered by integer math; width 80 with text 30 gives textX = x + 25.
        val textX = x + (width - font.width(ordered)) / 2
        val textY = context.theme.centeredTextY(y, height, font.lineHeight) + textYOffset
        val color = if (enabled) context.theme.textColor else context.theme.disabledTextColor
        graphics.drawString(font, ordered, textX, textY, color, false)
    }

    private fun drawImageButtonLabel(context: UiContext) {
        val graphics = context.graphics
        val font = context.font
        val ordered = label.visualOrderText
        val labelWidth = font.width(ordered)
        if (labelWidth <= 0) {
            return
        }

        // The image's left 25 source pixels plus a 3 pixel gap are reserved, scaled by how far the
        // image is stretched. With iconWidth 100 and width 200: scaleX 2, textAreaLeft x + 56,
        // rightMargin 8, textAreaWidth 136. A 170 wide label gets scale 0.8.
        val sourceWidth = if (iconWidth > 0) iconWidth else width
        val scaleX = width.toFloat() / sourceWidth.toFloat()
        val textAreaLeft = x + ((IMAGE_ICON_SOURCE_WIDTH + IMAGE_ICON_TEXT_GAP) * scaleX).roundToInt()
        val rightMargin = (IMAGE_TEXT_SOURCE_RIGHT_MARGIN * scaleX)
            .roundToInt()
            .coerceAtLeast(1)
        val textAreaWidth = (width - (textAreaLeft - x) - rightMargin).coerceAtLeast(1)
        // Labels are only ever shrunk to fit, never enlarged.
        val scale = min(1.0f, textAreaWidth.toFloat() / labelWidth.toFloat())
        val scaledWidth = labelWidth * scale
        val scaledHeight = font.lineHeight * scale
        val textX = textAreaLeft + ((textAreaWidth - scaledWidth) / 2.0f).roundToInt()
        val textY = y + ((height - scaledHeight) / 2.0f).roundToInt()

        graphics.pose().pushPose()
        graphics.pose().translate(textX.toFloat(), textY.toFloat(), 0.0f)
        graphics.pose().scale(scale, scale, 1.0f)
        // A hand-drawn shadow is offset one scaled pixel, then the white text is drawn on top of
        // it.
        graphics.drawString(font, ordered, 1, 1, IMAGE_TEXT_SHADOW_COLOR, false)
        graphics.drawString(font, ordered, 0, 0, IMAGE_TEXT_COLOR, false)
        graphics.pose().popPose()
    }

    override fun mouseClicked(mouseX: Int, mouseY: Int): Boolean {
        // A disabled button plays no sound, does not run onClick and returns false.
        if (!enabledProvider()) {
            return false
        }
        soundPlayer.playButtonClick()
        onClick()
        return true
    }

    private companion object {
        const val IMAGE_ICON_SOURCE_WIDTH = 25
        const val IMAGE_ICON_TEXT_GAP = 3
        const val IMAGE_TEXT_SOURCE_RIGHT_MARGIN = 4
        const val IMAGE_TEXT_COLOR = 0xFFFFFFFF.toInt()
        const val IMAGE_TEXT_SHADOW_COLOR = 0xFF000000.toInt()
    }
}
