/*
 * Describes a large minigame window: its logical content and viewport size, margin, scale limits,
 * asset folder and an optional texture layout. updateViewport turns the screen size and layout
 * into a LogicalViewport update, adding insets for the parts of the texture outside the viewport.
 * drawWindow draws the backdrop, updates the viewport and, only when a layout exists, draws the
 * window sprite, title plate and coin slot in texture coordinates shifted by the layout origin.
 * The init checks reject bad sizes or scale bounds as soon as the spec is built.
 */
package com.talvario.cobblemonminigames.client.ui.screen

import com.talvario.cobblemonminigames.client.ui.CompactNumberFormatter
import com.talvario.cobblemonminigames.client.ui.assets.GameTextures
import com.talvario.cobblemonminigames.client.ui.core.LogicalViewport
import com.talvario.cobblemonminigames.client.ui.drawArcadeBackdrop
import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Shared logical-window contract for large minigame screens.
 */
data class GameScreenSpec(
    val assetFolder: String,
    val contentWidth: Int = DEFAULT_WIDTH,
    val contentHeight: Int = DEFAULT_HEIGHT,
    /**
     * Logical viewport size. Defaults to the content size.
     */
    val viewportWidth: Int = contentWidth,
    val viewportHeight: Int = contentHeight,
    val margin: Int = DEFAULT_MARGIN,
    val minScale: Float = DEFAULT_MIN_SCALE,
    val maxScale: Float = DEFAULT_MAX_SCALE,
    val layout: GameWindowLayout? = null,
) {
    /**
     * Built once per spec from assetFolder; texture() looks paths up here.
     */
    private val textures = GameTextures(assetFolder)

    init {
        // Any failed require throws IllegalArgumentException while the spec is being built.
        require(contentWidth > 0 && contentHeight > 0)
        require(viewportWidth > 0 && viewportHeight > 0)
        require(margin >= 0)
        require(minScale > 0f && maxScale >= minScale)
    }

    /**
     * The new viewport only holds the margin and scale limits; its size is supplied later on each
     * updateViewport call.
     */
    fun createViewport(): LogicalViewport = LogicalViewport(margin, minScale, maxScale)

    fun updateViewport(viewport: LogicalViewport, screenWidth: Int, screenHeight: Int) {
        val layout = layout
        if (layout == null) {
            // Without a layout, the viewport is fitted with no insets.
            viewport.update(screenWidth, screenHeight, viewportWidth, viewportHeight)
        } else {
            // The insets are the parts of the texture outside the viewport. Example: a 300-wide
            // texture with originX 30 and a 240-wide viewport gives insetLeft 30 and insetRight
            // 300 - 30 - 240 = 30.
            viewport.update(
                screenWidth,
                screenHeight,
                viewportWidth,
                viewportHeight,
                insetLeft = layout.originX,
                insetTop = layout.originY,
                insetRight = layout.textureWidth - layout.originX - viewportWidth,
                insetBottom = layout.textureHeight - layout.originY - viewportHeight,
            )
        }
    }

    fun texture(path: String): ResourceLocation = textures[path]

    /** Side panel box relative to the window origin, or null if the window has none. */
    fun sidePanel(): GameWindowLayout.Box? {
        val layout = layout ?: return null
        val panel = layout.sidePanel ?: return null
        // Example: a panel at texture x 250 with originX 30 ends up at x 220 relative to the
        // window origin.
        return panel.copy(x = panel.x - layout.originX, y = panel.y - layout.originY)
    }

    fun drawWindow(
        graphics: GuiGraphics,
        viewport: LogicalViewport,
        screenWidth: Int,
        screenHeight: Int,
        title: Component,
        windowTexture: String = "window",
        coins: Long? = null,
    ) {
        graphics.drawArcadeBackdrop()
        // The viewport is updated before the layout check, so it stays current even when there is
        // no layout.
        updateViewport(viewport, screenWidth, screenHeight)
        val layout = layout ?: return
        // begin and end bracket the scaled drawing, with this method's own push and pop nested
        // inside them.
        viewport.begin(graphics)
        graphics.pose().pushPose()
        // After this shift, texture pixel (originX, originY) lands on the viewport origin.
        graphics.pose().translate(-layout.originX.toFloat(), -layout.originY.toFloat(), 0f)
        // Blending lets transparent pixels of the window sprite show what is behind the screen.
        RenderSystem.enableBlend()
        // Draws the whole texture at 1:1, with the texture size passed as both the drawn size and
        // the sheet size.
        graphics.blit(
            texture(windowTexture),
            0,
            0,
            0f,
            0f,
            layout.textureWidth,
            layout.textureHeight,
            layout.textureWidth,
            layout.textureHeight,
        )
        RenderSystem.disableBlend()
        // The title and coins are still drawn under the origin shift, so the plate and slot boxes
        // are texture coordinates.
        drawTitle(graphics, layout.titlePlate, title)
        if (coins != null && layout.coinSlot != null) {
            drawCoins(graphics, layout.coinSlot, coins)
        }
        graphics.pose().popPose()
        viewport.end(graphics)
    }

    private fun drawTitle(graphics: GuiGraphics, plate: GameWindowLayout.Box, title: Component) {
        val font = Minecraft.getInstance().font
        val textWidth = font.width(title).toFloat()
        val availableWidth = (plate.width - TITLE_PADDING * 2).toFloat()
        // Shrink the title to fit the plate, never enlarge it.
        val scale = if (textWidth > availableWidth) availableWidth / textWidth else 1f
        graphics.pose().pushPose()
        graphics.pose().translate(
            (plate.x + ((plate.width - textWidth * scale) / 2f)).toDouble(),
            (plate.y + ((plate.height - font.lineHeight * scale) / 2f) + 1f).toDouble(),
            0.0,
        )
        graphics.pose().scale(scale, scale, 1f)
        graphics.drawString(font, title, 0, 0, WINDOW_TEXT_COLOR, true)
        graphics.pose().popPose()
    }

    private fun drawCoins(graphics: GuiGraphics, slot: GameWindowLayout.Box, coins: Long) {
        val font = Minecraft.getInstance().font
        val iconSize = ArcadeTheme.CurrencyIconSize.MINI
        val text = CompactNumberFormatter.format(coins)
        // The coin readout is right-aligned: the icon sits against the slot's right edge minus
        // padding, and the compact number ends 2 pixels to its left.
        val iconX = slot.x + slot.width - COIN_PADDING - iconSize.width
        val textX = iconX - COIN_GAP - font.width(text)
        graphics.drawString(
            font,
            text,
            textX,
            slot.y + (slot.height - font.lineHeight) / 2 + 1,
            WINDOW_TEXT_COLOR,
            true,
        )
        ArcadeTheme.drawCurrencyIcon(
            graphics,
            iconX,
            slot.y + (slot.height - iconSize.height) / 2,
            iconSize,
        )
    }

    companion object {
        const val DEFAULT_WIDTH = 240
        const val DEFAULT_HEIGHT = 160
        const val DEFAULT_MARGIN = 12
        const val DEFAULT_MIN_SCALE = 0.01f
        const val DEFAULT_MAX_SCALE = 2f
        /**
         * Colours are ARGB with full alpha, converted to Int for drawString.
         */
        const val WINDOW_TEXT_COLOR = 0xFFF8F0D8.toInt()
        const val WINDOW_LABEL_COLOR = 0xFFB8A8C0.toInt()

        private const val TITLE_PADDING = 6
        private const val COIN_PADDING = 4
        private const val COIN_GAP = 2
    }
}
