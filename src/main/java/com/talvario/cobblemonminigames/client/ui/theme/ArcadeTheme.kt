/*
 * Draws the mod's client GUI (windows, frames, buttons, window tabs, scrollbars, item slots,
 * currency icons and decoration rows) by cutting PNG textures into corner, edge and centre pieces
 * and stretching those pieces to the requested size. Public draw methods choose a texture and its
 * slice borders, then hand off to drawNineSlice, drawButtonPlate or the three-slice helpers, which
 * clamp the destination sizes. Every texture draw goes through the private blit, which turns on
 * blending and sets a translucent shader colour for that one draw only. Window tabs also change
 * the pose stack, pushing and popping it around a rotated draw. The object also exposes palette
 * colours and layout sizes for callers.
 */
package com.talvario.cobblemonminigames.client.ui.theme

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.math.Axis
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import kotlin.math.roundToInt

/**
 * Marked client-only with the NeoForge dist annotation, so code that runs on a dedicated server
 * must not reference it.
 */
@OnlyIn(Dist.CLIENT)
object ArcadeTheme : UiTheme {
    /**
     * Colours are packed ARGB with an opaque alpha byte. A hex literal above Int.MAX_VALUE is
     * typed as Long in Kotlin, so toInt() keeps the same 32 bits as an Int.
     */
    const val PANEL_TEXT_COLOR = 0xFF565972.toInt()
    const val PANEL_TEXT_SHADOW = 0xFF2E2C3B.toInt()
    const val TEXT_COLOR = PANEL_TEXT_COLOR
    const val TEXT_SHADOW = PANEL_TEXT_SHADOW
    const val TEXT_DISABLED = 0xFF747D88.toInt()

    const val BACKGROUND = 0xFF2E2C3B.toInt()
    const val SURFACE_COLOR = 0xFF3E415F.toInt()
    const val SURFACE_MUTED = 0xFF55607D.toInt()
    const val BORDER_COLOR = 0xFF747D88.toInt()
    const val ACCENT_COLOR = 0xFF41DE95.toInt()
    const val ACCENT_DARK = 0xFF2AA4AA.toInt()
    const val BLUE = 0xFF3B77A6.toInt()
    const val GREEN_DARK = 0xFF249337.toInt()
    const val GREEN = 0xFF56BE44.toInt()
    const val LIME = 0xFFC6DE78.toInt()
    const val YELLOW = 0xFFF3C220.toInt()
    const val ORANGE = 0xFFC4651C.toInt()
    const val RED = 0xFFB54131.toInt()
    const val PURPLE = 0xFF61407A.toInt()
    const val MAGENTA = 0xFF8F3DA7.toInt()
    const val PINK = 0xFFEA619D.toInt()
    const val CYAN_TEXT = 0xFFC1E5EA.toInt()

    /**
     * Frequently used textures are resolved once when the object initialises. Currency and
     * decoration textures are instead built on each draw from their enum paths.
     */
    private val WINDOW = uiTexture("window")
    private val FRAME_DARK = uiTexture("frame/frame_dark")
    private val FRAME_LIGHT = uiTexture("frame/frame_light")
    private val FRAME_PREVIEW = uiTexture("frame/frame_preview")
    private val FRAME_FLOATING = uiTexture("frame/frame_floating")
    private val TAB_ACTIVE = uiTexture("tab/tab_active")
    private val TAB_INACTIVE = uiTexture("tab/tab_inactive")
    private val BUTTON = uiTexture("button/button")
    private val SQUARE_BUTTON = uiTexture("button/square/square_button")
    private val SQUARE_BACK_BUTTON = uiTexture("button/square/square_button_back")
    private val SQUARE_CROSS_BUTTON = uiTexture("button/square/square_button_cross")
    private val SQUARE_BUY_BUTTON = uiTexture("button/square/square_buy_button")
    private val SCROLLBAR_BG_DARK_VERTICAL = uiTexture("scrollbar/scrollbar_bg_dark_vertical")
    private val SCROLLBAR_BG_DARK_HORIZONTAL = uiTexture("scrollbar/scrollbar_bg_dark_horizontal")
    private val SCROLLBAR_BG_LIGHT_VERTICAL = uiTexture("scrollbar/scrollbar_bg_light_vertical")
    private val SCROLLBAR_BG_LIGHT_HORIZONTAL = uiTexture("scrollbar/scrollbar_bg_light_horizontal")
    private val SCROLLBAR_BG_DARK_NO_BORDER_VERTICAL =
        uiTexture("scrollbar/scrollbar_bg_dark_without_border_vertical")
    private val SCROLLBAR_BG_DARK_NO_BORDER_HORIZONTAL =
        uiTexture("scrollbar/scrollbar_bg_dark_without_border_horizontal")
    private val SCROLLBAR_BUTTON_VERTICAL = uiTexture("scrollbar/scrollbar_button_vertical")
    private val SCROLLBAR_BUTTON_HORIZONTAL = uiTexture("scrollbar/scrollbar_button_horizontal")
    private val SLOT_ITEM = uiTexture("slot/slot_item")
    private val SLOT_ITEM_HOVER = uiTexture("slot/slot_item_hover")

    /**
     * The floor values below only raise a too-small request. Larger sizes pass through unchanged.
     */
    private const val MIN_BUTTON_HEIGHT = 18
    private const val MIN_FRAME_SIZE = 20
    private const val MIN_PREVIEW_SIZE = 24
    private const val MIN_FLOATING_SIZE = 24
    /**
     * Source size of the tab textures before rotation: 30 px along the window edge and 25 px
     * outward from it.
     */
    private const val TAB_SOURCE_WIDTH = 30
    private const val TAB_SOURCE_HEIGHT = 25
    private const val TAB_WINDOW_OVERLAP = 1
    /**
     * An active tab shows 24 px (25 - 1) outside the window, so only 1 px tucks under it. An
     * inactive tab shows 17 px, leaving 8 px under the window, which is hidden only if the panel
     * is drawn after the tab.
     */
    private const val TAB_INACTIVE_VISIBLE_EXTENT = 17
    /**
     * Insets used by tabIconArea. TOP is applied at the tab's outer end, BOTTOM at its window end,
     * and SIDE on both sides along the edge.
     */
    private const val TAB_SAFE_TOP = 8
    private const val TAB_SAFE_SIDE = 5
    private const val TAB_SAFE_BOTTOM = 2

    /**
     * The RGB of SURFACE_COLOR with 0x99 alpha, so the colour is translucent.
     */
    const val BACKDROP_OVERLAY = 0x993E415F.toInt()

    const val WINDOW_PADDING = 6
    const val TITLE_FLOAT_WIDTH = 116
    const val TITLE_FLOAT_HEIGHT = 24
    const val DECORATION_GAP = 5

    private const val BUTTON_TEXT_VERTICAL_OFFSET = 1

    /**
     * Theme text colours come from the same constants the object exposes for direct use.
     */
    override val textColor: Int get() = TEXT_COLOR
    override val disabledTextColor: Int get() = TEXT_DISABLED

    // Scales the color's existing alpha channel by the given factor.
    override fun withAlpha(color: Int, alpha: Float): Int {
        // An alpha of 1 or more returns the colour untouched, so this can only dim and never
        // brighten. For example, 0x993E415F at 0.5 gives 153 * 0.5 = 76.5, which rounds to 77
        // (0x4D), producing 0x4D3E415F.
        if (alpha >= 1f) return color
        // Takes the top byte with ushr and masks it so the sign bit does not leak in. coerceIn
        // clamps negative factors to 0.
        val channel = ((color ushr 24 and 0xFF) * alpha).roundToInt().coerceIn(0, 255)
        return color and 0xFFFFFF or (channel shl 24)
    }

    /**
     * Integer-divides the spare height, then nudges the text down 1 px. For example, y = 10,
     * height = 20 and lineHeight = 9 gives 10 + 5 + 1 = 16.
     */
    override fun centeredTextY(y: Int, height: Int, lineHeight: Int): Int =
        y + (height - lineHeight) / 2 + BUTTON_TEXT_VERTICAL_OFFSET

    override fun drawPanel(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        alpha: Float,
    ) {
        // Skipping here avoids any work for a fully faded panel. blit would also skip each piece.
        if (alpha <= 0f) return
        // The 32x32 window texture has 6 px side borders, a 13 px top and a 7 px bottom, all
        // copied at 1:1 scale. The remaining 20x12 centre is stretched to fill the panel.
        drawNineSlice(
            graphics, WINDOW, x, y, width, height,
            textureWidth = 32, textureHeight = 32,
            leftSource = 6, rightSource = 6, topSource = 13, bottomSource = 7,
            leftDestination = 6, rightDestination = 6, topDestination = 13, bottomDestination = 7,
            alpha = alpha,
        )
    }

    /**
     * Same look as drawSurface: both use the dark frame, with height floored at 20 px.
     */
    fun drawTitleBar(graphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, alpha: Float = 1f) {
        drawFrameDark(graphics, x, y, width, height, alpha)
    }

    override fun drawButton(graphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, hovered: Boolean, enabled: Boolean) {
        // Only height is floored, at 18 px. A disabled button is drawn at a fixed 0.55 alpha
        // rather than scaling a caller alpha.
        drawButtonPlate(graphics, BUTTON, x, y, width, height.coerceAtLeast(MIN_BUTTON_HEIGHT), if (enabled) 1f else 0.55f)
    }

    fun drawSurface(graphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, alpha: Float = 1f) {
        drawFrameDark(graphics, x, y, width, height, alpha)
    }

    fun drawInsetSurface(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        alpha: Float = 1f,
    ) {
        drawFrameLight(graphics, x, y, width, height, alpha)
    }

    fun drawFrameDark(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        alpha: Float = 1f,
    ) {
        // The 22x22 dark frame has a 2 px left border and 1 px borders elsewhere. Height is
        // floored at 20 px, but width is not.
        drawNineSlice(
            graphics, FRAME_DARK, x, y, width, height.coerceAtLeast(MIN_FRAME_SIZE),
            textureWidth = 22, textureHeight = 22,
            leftSource = 2, rightSource = 1, topSource = 1, bottomSource = 1,
            leftDestination = 2, rightDestination = 1, topDestination = 1, bottomDestination = 1,
            alpha = alpha,
        )
    }

    fun drawFrameLight(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        alpha: Float = 1f,
    ) {
        // Same slicing as drawFrameDark, with the light texture.
        drawNineSlice(
            graphics, FRAME_LIGHT, x, y, width, height.coerceAtLeast(MIN_FRAME_SIZE),
            textureWidth = 22, textureHeight = 22,
            leftSource = 2, rightSource = 1, topSource = 1, bottomSource = 1,
            leftDestination = 2, rightDestination = 1, topDestination = 1, bottomDestination = 1,
            alpha = alpha,
        )
    }

    fun drawFramePreview(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        alpha: Float = 1f,
    ) {
        // Both dimensions are floored at 24 px. The 20x20 texture has an even 3 px border.
        drawNineSlice(
            graphics, FRAME_PREVIEW, x, y,
            width.coerceAtLeast(MIN_PREVIEW_SIZE),
            height.coerceAtLeast(MIN_PREVIEW_SIZE),
            textureWidth = 20, textureHeight = 20,
            leftSource = 3, rightSource = 3, topSource = 3, bottomSource = 3,
            leftDestination = 3, rightDestination = 3, topDestination = 3, bottomDestination = 3,
            alpha = alpha,
        )
    }

    override fun drawFrameFloating(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        alpha: Float,
    ) {
        // Both dimensions are floored at 24 px. The 20x20 texture has 4 px side borders and 5 px
        // top and bottom borders.
        drawNineSlice(
            graphics, FRAME_FLOATING, x, y,
            width.coerceAtLeast(MIN_FLOATING_SIZE),
            height.coerceAtLeast(MIN_FLOATING_SIZE),
            textureWidth = 20, textureHeight = 20,
            leftSource = 4, rightSource = 4, topSource = 5, bottomSource = 5,
            leftDestination = 4, rightDestination = 4, topDestination = 5, bottomDestination = 5,
            alpha = alpha,
        )
    }

    fun drawFloatingTitle(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        alpha: Float = 1f,
    ) {
        // Centres a fixed 116x24 floating frame across the span starting at x and straddles y
        // vertically. For example, x = 0, width = 200 and y = 50 places the frame at (42, 38). The
        // floors of 24 never change this size.
        drawFrameFloating(
            graphics,
            x + (width - TITLE_FLOAT_WIDTH) / 2,
            y - TITLE_FLOAT_HEIGHT / 2,
            TITLE_FLOAT_WIDTH,
            TITLE_FLOAT_HEIGHT,
            alpha,
        )
    }

    /**
     * Window tabs are drawn partly behind the window, using a 30x25 texture
     * rotated to face the given side. Returns the screen area the tab's icon fits in.
     */
    fun drawWindowTab(
        graphics: GuiGraphics,
        windowX: Int,
        windowY: Int,
        windowWidth: Int,
        windowHeight: Int,
        offset: Int,
        active: Boolean,
        side: WindowTabSide = WindowTabSide.LEFT,
        alpha: Float = 1f,
    ): WindowTabIconArea {
        // The visible extent decides how far the tab sticks out from the window edge. Everything
        // else about the tab is the same for both states.
        val texture = if (active) TAB_ACTIVE else TAB_INACTIVE
        val visibleExtent = if (active) TAB_SOURCE_HEIGHT - TAB_WINDOW_OVERLAP else TAB_INACTIVE_VISIBLE_EXTENT
        val drawWidth: Int
        val drawHeight: Int
        val x: Int
        val y: Int
        val iconRotationDegrees: Float

        when (side) {
            WindowTabSide.LEFT -> {
                // Rotating by ±90 degrees turns the 30x25 texture into a 25-wide, 30-tall
                // footprint, so the draw size swaps axes for LEFT and RIGHT.
                drawWidth = TAB_SOURCE_HEIGHT
                drawHeight = TAB_SOURCE_WIDTH
                // The tab starts visibleExtent px left of the window. For example, windowX = 100
                // with an inactive tab gives x = 83, spanning 83 to 108, so 8 px lie under the
                // window.
                x = windowX - visibleExtent
                y = windowY + offset
                iconRotationDegrees = -90f
            }
            WindowTabSide.RIGHT -> {
                drawWidth = TAB_SOURCE_HEIGHT
                drawHeight = TAB_SOURCE_WIDTH
                // Starts (25 - extent) px inside the right edge: 1 px when active, 8 px when
                // inactive.
                x = windowX + windowWidth - (TAB_SOURCE_HEIGHT - visibleExtent)
                y = windowY + offset
                iconRotationDegrees = 90f
            }
            WindowTabSide.TOP -> {
                drawWidth = TAB_SOURCE_WIDTH
                drawHeight = TAB_SOURCE_HEIGHT
                x = windowX + offset
                y = windowY - visibleExtent
                iconRotationDegrees = 0f
            }
            WindowTabSide.BOTTOM -> {
                drawWidth = TAB_SOURCE_WIDTH
                drawHeight = TAB_SOURCE_HEIGHT
                x = windowX + offset
                // Mirrors TOP: the tab begins inside the bottom edge by the hidden amount and
                // extends downward.
                y = windowY + windowHeight - (TAB_SOURCE_HEIGHT - visibleExtent)
                iconRotationDegrees = 180f
            }
        }
        // The angle value picks the transform branch in drawRotatedTab. Only these four angles
        // reach it from here.
        drawRotatedTab(graphics, texture, x, y, iconRotationDegrees, alpha)

        // The returned rectangle uses the rotated footprint, so callers can place an icon without
        // knowing the rotation.
        return tabIconArea(x, y, drawWidth, drawHeight, side)
    }

    /**
     * In each rotation the texture's top row ends up at the tab's outer end, so the 8 px inset
     * always lands on the end away from the window and the 2 px inset on the window end. For
     * example, a TOP tab at (0, 0) yields an icon area of (5, 8, 20, 15).
     */
    private fun tabIconArea(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        side: WindowTabSide,
    ): WindowTabIconArea = when (side) {
        // For a LEFT tab the outer end is the left edge, so x moves in by 8. The width is 25 - 2 -
        // 8 = 15 and the height is 30 - 10 = 20.
        WindowTabSide.LEFT ->
            WindowTabIconArea(
                x + TAB_SAFE_TOP,
                y + TAB_SAFE_SIDE,
                width - TAB_SAFE_BOTTOM - TAB_SAFE_TOP,
                height - TAB_SAFE_SIDE * 2,
            )
        // For a RIGHT tab the window end is on the left, so x moves in by only 2.
        WindowTabSide.RIGHT ->
            WindowTabIconArea(
                x + TAB_SAFE_BOTTOM,
                y + TAB_SAFE_SIDE,
                width - TAB_SAFE_BOTTOM - TAB_SAFE_TOP,
                height - TAB_SAFE_SIDE * 2,
            )
        WindowTabSide.TOP ->
            WindowTabIconArea(
                x + TAB_SAFE_SIDE,
                y + TAB_SAFE_TOP,
                width - TAB_SAFE_SIDE * 2,
                height - TAB_SAFE_TOP - TAB_SAFE_BOTTOM,
            )
        // For a BOTTOM tab the window end is the top, so y moves in by 2.
        WindowTabSide.BOTTOM ->
            WindowTabIconArea(
                x + TAB_SAFE_SIDE,
                y + TAB_SAFE_BOTTOM,
                width - TAB_SAFE_SIDE * 2,
                height - TAB_SAFE_TOP - TAB_SAFE_BOTTOM,
            )
    }

    private fun drawRotatedTab(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        x: Int,
        y: Int,
        iconRotationDegrees: Float,
        alpha: Float,
    ) {
        // Returns before pushPose, so the early exit never leaves the pose stack unbalanced.
        if (alpha <= 0f) return
        // The push and pop pair keeps the translation and rotation from affecting anything drawn
        // after the tab.
        graphics.pose().pushPose()
        when (iconRotationDegrees) {
            // After a 90-degree turn, texture point (u, v) lands at (x + 25 - v, y + u).
            // Translating to x + 25 therefore puts the rotated 25x30 image exactly at (x, y).
            90f -> {
                graphics.pose().translate((x + TAB_SOURCE_HEIGHT).toFloat(), y.toFloat(), 0f)
                graphics.pose().mulPose(Axis.ZP.rotationDegrees(90f))
            }
            -90f -> {
                // After a -90-degree turn, (u, v) lands at (x + v, y + 30 - u), so the origin is
                // moved down by the texture width.
                graphics.pose().translate(x.toFloat(), (y + TAB_SOURCE_WIDTH).toFloat(), 0f)
                graphics.pose().mulPose(Axis.ZP.rotationDegrees(-90f))
            }
            180f -> {
                // A half turn flips both axes, so the origin moves to the far corner (x + 30, y +
                // 25).
                graphics.pose().translate(
                    (x + TAB_SOURCE_WIDTH).toFloat(),
                    (y + TAB_SOURCE_HEIGHT).toFloat(),
                    0f,
                )
                graphics.pose().mulPose(Axis.ZP.rotationDegrees(180f))
            }
            else -> graphics.pose().translate(x.toFloat(), y.toFloat(), 0f)
        }
        // Drawn at the local origin, since the pose already carries the position and rotation.
        blit(graphics, texture, 0, 0, TAB_SOURCE_WIDTH, TAB_SOURCE_HEIGHT, 0, 0, TAB_SOURCE_WIDTH, TAB_SOURCE_HEIGHT, TAB_SOURCE_WIDTH, TAB_SOURCE_HEIGHT, alpha)
        graphics.pose().popPose()
    }

    fun drawCurrencyIcon(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        size: CurrencyIconSize = CurrencyIconSize.SMALL,
        alpha: Float = 1f,
    ) {
        // Drawn 1:1 at the enum's size, which also serves as the texture size, so each PNG must
        // match its listed dimensions.
        blit(graphics, uiTexture(size.path), x, y, size.width, size.height, 0, 0, size.width, size.height, size.width, size.height, alpha)
    }

    fun drawItemSlot(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        hovered: Boolean,
        width: Int = 18,
        height: Int = 18,
        alpha: Float = 1f,
    ) {
        // The 18x18 slot texture is stretched whole to any requested size.
        blit(graphics, if (hovered) SLOT_ITEM_HOVER else SLOT_ITEM, x, y, width, height, 0, 0, 18, 18, 18, 18, alpha)
    }

    fun drawDecorationLine(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        decoration: Decoration = Decoration.SQUARE_LIGHT,
        gap: Int = DECORATION_GAP - 1,
        alpha: Float = 1f,
    ) {
        if (width <= 0 || alpha <= 0f) return
        val texture = uiTexture(decoration.path)
        // Each repeat advances by the decoration width plus the gap. The default gap of 4 with a 4
        // px square gives a step of 8.
        val step = decoration.width + gap.coerceAtLeast(0)
        var drawX = x
        while (drawX < x + width) {
            // The last decoration is cropped rather than squashed, because source and destination
            // width shrink together. For example, x = 0 and width = 18 with a step of 8 draws at 0
            // and 8 at full width, and at 16 with only 2 px.
            val drawWidth = minOf(decoration.width, x + width - drawX)
            blit(graphics, texture, drawX, y, drawWidth, decoration.height, 0, 0, drawWidth, decoration.height, decoration.width, decoration.height, alpha)
            // The floor of 1 guarantees the loop moves forward even if a step ever works out to
            // zero.
            drawX += step.coerceAtLeast(1)
        }
    }

    fun drawScrollbar(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        thumbY: Int,
        thumbHeight: Int,
    ) {
        // Kept as a shorthand for the dark vertical style.
        drawVerticalScrollbar(graphics, x, y, width, height, thumbY, thumbHeight)
    }

    fun drawVerticalScrollbar(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        thumbY: Int,
        thumbHeight: Int,
        style: ScrollbarStyle = ScrollbarStyle.DARK,
    ) {
        // The thumbY passed in is an absolute screen coordinate, since it is clamped against y
        // rather than 0.
        if (width <= 0 || height <= 0) return

        // The track texture is 5x18, made of three 6-row bands: top cap (rows 0-5), a repeatable
        // middle (rows 6-11) and bottom cap (rows 12-17). Its width is stretched from 5 source
        // columns to the given width.
        val capHeight = 6
        val repeatHeight = (height - capHeight * 2).coerceAtLeast(0)
        blit(graphics, style.verticalTrack, x, y, width, minOf(height, capHeight), 0, 0, 5, capHeight, 5, 18)
        // For example, height 20 gives a 6 px top, a middle of 8 stretched from 6 rows, and a 6 px
        // bottom at y + 14.
        if (repeatHeight > 0) blit(graphics, style.verticalTrack, x, y + capHeight, width, repeatHeight, 0, capHeight, 5, capHeight, 5, 18)
        if (height > capHeight) {
            // On a short track the bottom cap shrinks. Height 8 squeezes all 6 bottom rows into 2
            // px at y + 6. At a height of 6 or less, only the squashed top cap is drawn.
            val bottomHeight = minOf(capHeight, height - capHeight)
            blit(graphics, style.verticalTrack, x, y + height - bottomHeight, width, bottomHeight, 0, 12, 5, capHeight, 5, 18)
        }

        // The thumb is kept 1px inside the track, and on a track under 9px it is shortened to fit.
        // coerceIn throws if the range is empty, which happens when the height is below 3, and
        // likewise for width in the horizontal bar.
        val thumbTop = thumbY.coerceIn(y + 1, y + height - 2)
        // The 9 px thumb is centred on the track. With a 5 px track, (9 - 5) / 2 = 2, so it
        // overhangs 2 px on each side.
        val buttonWidth = 9
        // The 9x7 thumb texture keeps 3 px caps at each end and stretches the single middle row. A
        // 20 px thumb gets 3 + 14 + 3.
        drawVerticalThreeSlice(
            graphics,
            SCROLLBAR_BUTTON_VERTICAL,
            x - (buttonWidth - width) / 2,
            thumbTop,
            buttonWidth,
            thumbHeight.coerceIn(minOf(7, height - 2), height - 2),
            9, 7, 3, 3,
        )
    }

    fun drawHorizontalScrollbar(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        thumbX: Int,
        thumbWidth: Int,
        style: ScrollbarStyle = ScrollbarStyle.DARK,
    ) {
        if (width <= 0 || height <= 0) return

        // Mirrors the vertical track using an 18x5 texture whose columns 0-5, 6-11 and 12-17 are
        // the left cap, repeatable middle and right cap.
        val capWidth = 6
        val repeatWidth = (width - capWidth * 2).coerceAtLeast(0)
        blit(graphics, style.horizontalTrack, x, y, minOf(width, capWidth), height, 0, 0, capWidth, 5, 18, 5)
        if (repeatWidth > 0) blit(graphics, style.horizontalTrack, x + capWidth, y, repeatWidth, height, capWidth, 0, capWidth, 5, 18, 5)
        if (width > capWidth) {
            val rightWidth = minOf(capWidth, width - capWidth)
            blit(graphics, style.horizontalTrack, x + width - rightWidth, y, rightWidth, height, capWidth * 2, 0, capWidth, 5, 18, 5)
        }

        // As in the vertical bar, only the thumb's leading edge is clamped to 1 px inside the
        // track.
        val thumbLeft = thumbX.coerceIn(x + 1, x + width - 2)
        val buttonHeight = 9
        // The 6x9 thumb texture keeps 2 px end caps and stretches its 2 middle columns. Its width
        // is floored at 6 unless the track is narrower.
        drawHorizontalThreeSlice(
            graphics,
            SCROLLBAR_BUTTON_HORIZONTAL,
            thumbLeft,
            y - (buttonHeight - height) / 2,
            thumbWidth.coerceIn(minOf(6, width - 2), width - 2),
            buttonHeight,
            6, 9, 2, 2,
        )
    }

    override fun drawIconButton(graphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, hovered: Boolean, enabled: Boolean) {
        val alpha = if (enabled) 1f else 0.55f
        // Disabled is a fixed 0.55 alpha here, unlike the back and close buttons, which scale the
        // caller's alpha.
        drawSquareButton(graphics, x, y, width, height, SQUARE_BUTTON, alpha)
        if (hovered && enabled) {
            // The hover tint uses ACCENT_COLOR's RGB at 0x22 alpha, inset 3 px so the button's
            // border stays untinted.
            graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0x2241DE95)
        }
    }

    fun drawBackButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        size: Int,
        enabled: Boolean = true,
        alpha: Float = 1f,
    ) {
        // Disabled scales the given alpha. For example, 0.8 becomes 0.44.
        drawSquareButton(graphics, x, y, size, size, SQUARE_BACK_BUTTON, if (enabled) alpha else alpha * 0.55f)
    }

    fun drawCloseButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        size: Int,
        enabled: Boolean = true,
        alpha: Float = 1f,
    ) {
        drawSquareButton(graphics, x, y, size, size, SQUARE_CROSS_BUTTON, if (enabled) alpha else alpha * 0.55f)
    }

    fun drawBuyButton(graphics: GuiGraphics, x: Int, y: Int, size: Int, enabled: Boolean = true, alpha: Float = 1f) {
        // The 48x48 buy texture is scaled whole to the square size. It bypasses drawSquareButton
        // because that helper assumes a 16x16 source.
        blit(graphics, SQUARE_BUY_BUTTON, x, y, size, size, 0, 0, 48, 48, 48, 48, if (enabled) alpha else alpha * 0.55f)
    }

    override fun drawSquareButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        texture: ResourceLocation,
        alpha: Float,
    ) {
        if (width <= 0 || height <= 0 || alpha <= 0f) return
        // Stretches the whole 16x16 texture to the button, so every texture passed here must be
        // 16x16.
        blit(graphics, texture, x, y, width, height, 0, 0, 16, 16, 16, 16, alpha)
    }

    private fun drawButtonPlate(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        alpha: Float = 1f,
    ) {
        if (width <= 0 || height <= 0 || alpha <= 0f) return
        // The button plate texture is 24x16: a 4-row top band, a 9-row middle and a 3-row bottom.
        // Top corners are 4x4, sides are 3 wide and bottom corners are 3x3. Each destination size
        // is capped so small buttons still fit.
        val cornerWidth = minOf(4, width / 2, height / 2)
        val cornerHeight = minOf(3, width / 2, height - cornerWidth)
        val sideWidth = minOf(3, width / 2)
        val topHeight = cornerWidth
        val bottomHeight = cornerHeight
        // For a 60x18 button: the corners come out at 4 and 3, the sides at 3, the middle at 18 -
        // 4 - 3 = 11 rows, and the centre widths at 52, 54 and 54. The centre widths stretch the
        // 16-, 18- and 18-column source strips.
        val middleHeight = (height - topHeight - bottomHeight).coerceAtLeast(0)
        val topCenterWidth = (width - cornerWidth * 2).coerceAtLeast(0)
        val middleCenterWidth = (width - sideWidth * 2).coerceAtLeast(0)
        val bottomCenterWidth = (width - cornerHeight * 2).coerceAtLeast(0)

        // The corners are drawn even when the centre pieces are zero-sized. blit itself drops any
        // piece with no area.
        blit(graphics, texture, x, y, cornerWidth, topHeight, 0, 0, 4, 4, 24, 16, alpha)
        blit(graphics, texture, x + width - cornerWidth, y, cornerWidth, topHeight, 20, 0, 4, 4, 24, 16, alpha)
        if (topCenterWidth > 0) blit(graphics, texture, x + cornerWidth, y, topCenterWidth, topHeight, 4, 0, 16, 4, 24, 16, alpha)
        if (middleHeight > 0) {
            blit(graphics, texture, x, y + topHeight, sideWidth, middleHeight, 0, 4, 3, 9, 24, 16, alpha)
            blit(graphics, texture, x + width - sideWidth, y + topHeight, sideWidth, middleHeight, 21, 4, 3, 9, 24, 16, alpha)
            if (middleCenterWidth > 0) blit(graphics, texture, x + sideWidth, y + topHeight, middleCenterWidth, middleHeight, 3, 4, 18, 9, 24, 16, alpha)
        }
        blit(graphics, texture, x, y + height - bottomHeight, cornerHeight, bottomHeight, 0, 13, 3, 3, 24, 16, alpha)
        blit(graphics, texture, x + width - cornerHeight, y + height - bottomHeight, cornerHeight, bottomHeight, 21, 13, 3, 3, 24, 16, alpha)
        if (bottomCenterWidth > 0) blit(graphics, texture, x + cornerHeight, y + height - bottomHeight, bottomCenterWidth, bottomHeight, 3, 13, 18, 3, 24, 16, alpha)
    }

    private fun drawNineSlice(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        textureWidth: Int,
        textureHeight: Int,
        leftSource: Int,
        rightSource: Int,
        topSource: Int,
        bottomSource: Int,
        leftDestination: Int,
        rightDestination: Int,
        topDestination: Int,
        bottomDestination: Int,
        alpha: Float,
    ) {
        if (width <= 0 || height <= 0 || alpha <= 0f) return

        // The left border takes at most half the width and the right border gets whatever remains.
        // Because left + right never exceeds the width, the pieces never overlap. The same rule
        // applies vertically.
        val left = minOf(leftDestination, width / 2)
        val right = minOf(rightDestination, width - left)
        val top = minOf(topDestination, height / 2)
        val bottom = minOf(bottomDestination, height - top)
        // For example, drawPanel at 10x16 gives left 5, right 5, centre 0, top 8, bottom 7 and
        // centre height 1. The centre columns are skipped, and the corners squash their full
        // source borders.
        val centerWidth = (width - left - right).coerceAtLeast(0)
        val centerHeight = (height - top - bottom).coerceAtLeast(0)

        // Source borders are always the full slice sizes. Only the destination shrinks, so small
        // frames squash their borders rather than crop them.
        val rightSourceX = textureWidth - rightSource
        val bottomSourceY = textureHeight - bottomSource
        val sourceCenterWidth = (textureWidth - leftSource - rightSource).coerceAtLeast(0)
        val sourceCenterHeight = (textureHeight - topSource - bottomSource).coerceAtLeast(0)

        // Corners are drawn first, then edge strips that stretch the source centre strip, then the
        // stretched centre. The pieces are disjoint, so the order does not change the result.
        blit(graphics, texture, x, y, left, top, 0, 0, leftSource, topSource, textureWidth, textureHeight, alpha)
        blit(graphics, texture, x + width - right, y, right, top, rightSourceX, 0, rightSource, topSource, textureWidth, textureHeight, alpha)
        blit(graphics, texture, x, y + height - bottom, left, bottom, 0, bottomSourceY, leftSource, bottomSource, textureWidth, textureHeight, alpha)
        blit(graphics, texture, x + width - right, y + height - bottom, right, bottom, rightSourceX, bottomSourceY, rightSource, bottomSource, textureWidth, textureHeight, alpha)

        if (centerWidth > 0) {
            blit(graphics, texture, x + left, y, centerWidth, top, leftSource, 0, sourceCenterWidth, topSource, textureWidth, textureHeight, alpha)
            blit(graphics, texture, x + left, y + height - bottom, centerWidth, bottom, leftSource, bottomSourceY, sourceCenterWidth, bottomSource, textureWidth, textureHeight, alpha)
        }
        if (centerHeight > 0) {
            blit(graphics, texture, x, y + top, left, centerHeight, 0, topSource, leftSource, sourceCenterHeight, textureWidth, textureHeight, alpha)
            blit(graphics, texture, x + width - right, y + top, right, centerHeight, rightSourceX, topSource, rightSource, sourceCenterHeight, textureWidth, textureHeight, alpha)
        }
        if (centerWidth > 0 && centerHeight > 0) {
            blit(graphics, texture, x + left, y + top, centerWidth, centerHeight, leftSource, topSource, sourceCenterWidth, sourceCenterHeight, textureWidth, textureHeight, alpha)
        }
    }

    private fun drawVerticalThreeSlice(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        textureWidth: Int,
        textureHeight: Int,
        topSource: Int,
        bottomSource: Int,
        alpha: Float = 1f,
    ) {
        if (width <= 0 || height <= 0 || alpha <= 0f) return
        // Caps follow the same halving rule as drawNineSlice. For example, a 7 px thumb with 3 px
        // caps gets top 3, bottom 3 and a 1 px middle.
        val top = minOf(topSource, height / 2)
        val bottom = minOf(bottomSource, height - top)
        val middleHeight = (height - top - bottom).coerceAtLeast(0)
        // The middle source strip is whatever lies between the caps: 7 - 3 - 3 = 1 row for the
        // vertical thumb.
        val sourceMiddleHeight = (textureHeight - topSource - bottomSource).coerceAtLeast(0)
        blit(graphics, texture, x, y, width, top, 0, 0, textureWidth, topSource, textureWidth, textureHeight, alpha)
        if (middleHeight > 0) blit(graphics, texture, x, y + top, width, middleHeight, 0, topSource, textureWidth, sourceMiddleHeight, textureWidth, textureHeight, alpha)
        blit(graphics, texture, x, y + height - bottom, width, bottom, 0, textureHeight - bottomSource, textureWidth, bottomSource, textureWidth, textureHeight, alpha)
    }

    private fun drawHorizontalThreeSlice(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        textureWidth: Int,
        textureHeight: Int,
        leftSource: Int,
        rightSource: Int,
        alpha: Float = 1f,
    ) {
        if (width <= 0 || height <= 0 || alpha <= 0f) return
        // Horizontal counterpart: a left cap of at most half the width, a right cap taking what is
        // left, and a stretched middle.
        val left = minOf(leftSource, width / 2)
        val right = minOf(rightSource, width - left)
        val middleWidth = (width - left - right).coerceAtLeast(0)
        val sourceMiddleWidth = (textureWidth - leftSource - rightSource).coerceAtLeast(0)
        blit(graphics, texture, x, y, left, height, 0, 0, leftSource, textureHeight, textureWidth, textureHeight, alpha)
        if (middleWidth > 0) blit(graphics, texture, x + left, y, middleWidth, height, leftSource, 0, sourceMiddleWidth, textureHeight, textureWidth, textureHeight, alpha)
        blit(graphics, texture, x + width - right, y, right, height, textureWidth - rightSource, 0, rightSource, textureHeight, textureWidth, textureHeight, alpha)
    }

    private fun blit(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        u: Int,
        v: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        textureWidth: Int,
        textureHeight: Int,
        alpha: Float = 1f,
    ) {
        // Zero-sized or fully transparent pieces return early, which is what lets the slicing
        // helpers pass zero sizes freely.
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0 || alpha <= 0f) return
        // Blending is enabled so the texture's own transparency and the alpha below take effect.
        RenderSystem.enableBlend()
        // The shader colour is set only for translucent draws and reset to opaque straight after,
        // so the alpha never tints later draws.
        if (alpha < 1f) RenderSystem.setShaderColor(1f, 1f, 1f, alpha)
        // The source region (u, v, sourceWidth, sourceHeight) of a textureWidth x textureHeight
        // image is stretched to the destination rectangle.
        graphics.blit(texture, x, y, width, height, u.toFloat(), v.toFloat(), sourceWidth, sourceHeight, textureWidth, textureHeight)
        if (alpha < 1f) RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
    }

    private fun uiTexture(path: String): ResourceLocation =
        ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "textures/gui/ui/$path.png")

    /**
     * Screen-space rectangle returned by drawWindowTab for placing the tab's icon.
     */
    data class WindowTabIconArea(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
    )

    enum class WindowTabSide { LEFT, RIGHT, TOP, BOTTOM }

    /**
     * Each size's width and height serve as both draw size and full texture size.
     */
    enum class CurrencyIconSize(
        val path: String,
        val width: Int,
        val height: Int,
    ) {
        MINI("icons/icon_currency_mini", 12, 11),
        SMALL("icons/icon_currency_small", 15, 13),
        BIG("icons/icon_currency_big", 24, 22),
    }

    /**
     * Width and height are the native texture size. The width also sets the repeat step in
     * drawDecorationLine.
     */
    enum class Decoration(
        val path: String,
        val width: Int,
        val height: Int,
    ) {
        CIRCLE_LIGHT("decoration/decoration_circle_light", 4, 4),
        SQUARE_LIGHT("decoration/decoration_square_light", 4, 4),
        STAR_DARK("decoration/decoration_star_dark", 5, 5),
        STAR_LIGHT("decoration/decoration_star_light", 5, 5),
    }

    /**
     * Pairs the vertical and horizontal track textures of one look. The scrollbar code reads these
     * as 5x18 and 18x5 images.
     */
    enum class ScrollbarStyle(
        val verticalTrack: ResourceLocation,
        val horizontalTrack: ResourceLocation,
    ) {
        DARK(SCROLLBAR_BG_DARK_VERTICAL, SCROLLBAR_BG_DARK_HORIZONTAL),
        LIGHT(SCROLLBAR_BG_LIGHT_VERTICAL, SCROLLBAR_BG_LIGHT_HORIZONTAL),
        DARK_WITHOUT_BORDER(
            SCROLLBAR_BG_DARK_NO_BORDER_VERTICAL,
            SCROLLBAR_BG_DARK_NO_BORDER_HORIZONTAL,
        ),
    }
}
