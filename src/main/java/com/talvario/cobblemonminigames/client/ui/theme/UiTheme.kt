package com.talvario.cobblemonminigames.client.ui.theme

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation

/**
 * Central place where game code asks for colors and drawing rules. Gameplay says *what* to draw;
 * the theme says *how that looks*.
 */
interface UiTheme {
    /**
     * Main text color used by game UI on normal backgrounds.
     */
    val textColor: Int

    /**
     * Muted text color, e.g. for unavailable entries.
     */
    val disabledTextColor: Int

    /**
     * Same color with a different opacity, expressed as a 0..1 fraction.
     */
    fun withAlpha(color: Int, alpha: Float): Int

    /**
     * Y position that keeps a line of text visually centered inside a known-height area.
     */
    fun centeredTextY(y: Int, height: Int, lineHeight: Int): Int

    /**
     * Main rectangle background used by game panels.
     */
    fun drawPanel(graphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, alpha: Float = 1f)

    /**
     * Border-only frame used when a game wants a field/floating area without a filled panel.
     */
    fun drawFrameFloating(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        alpha: Float = 1f
    )

    /**
     * Standard rectangular button frame.
     */
    fun drawButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        hovered: Boolean,
        enabled: Boolean
    )

    /**
     * Small icon-button frame for compact controls.
     */
    fun drawIconButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        hovered: Boolean,
        enabled: Boolean
    )

    /**
     * Textured square button drawn from a prepared button texture.
     */
    fun drawSquareButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        texture: ResourceLocation,
        alpha: Float = 1f
    )
}
