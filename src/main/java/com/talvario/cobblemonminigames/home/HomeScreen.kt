/*
 * Shows a client-side arcade home window with one image button for each game enabled by the mask,
 * and sends the chosen game's id to the server on click. init works out the window, the content
 * area and a centred grid of buttons, and stores them in the window fields and homeButtons. render
 * draws everything in canvas units, translated and scaled by the viewport. mouseClicked converts
 * screen coordinates through the same viewport, so hit-testing matches what is drawn. Closing the
 * screen by any route goes through onClose, which tells the server before the screen shuts.
 */
package com.talvario.cobblemonminigames.home

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.client.ui.drawArcadeBackdrop
import com.talvario.cobblemonminigames.client.ui.core.LogicalViewport
import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.talvario.cobblemonminigames.client.ui.widget.UiButton
import com.talvario.cobblemonminigames.client.ui.widget.UiButtonStyle
import dev.architectury.networking.NetworkManager
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * enabledGameMask is checked against each HomeEntry's game with isIncludedIn, and only included
 * entries get a button.
 */
@OnlyIn(Dist.CLIENT)
class HomeScreen(
    private val enabledGameMask: Int,
) : Screen(Component.translatable("text.cobblemonminigames.home.title")) {
    /**
     * Window geometry in canvas units is set in init, and every layout helper below reads it, so
     * the helpers give meaningful values only after init has run.
     */
    private var windowX = 0
    private var windowY = 0
    private var windowWidth = 0
    private var windowHeight = 0
    /**
     * Maps between screen pixels and the canvas; init updates it with the current screen size and
     * the canvas size.
     */
    private val viewport = LogicalViewport(SCREEN_MARGIN, MIN_SCALE, MAX_SCALE)
    /**
     * Index 0 is always the close button and the game buttons follow in entry order; render relies
     * on this order through drop(1) and firstOrNull.
     */
    private val homeButtons = mutableListOf<UiButton>()

    override fun init() {
        // Minecraft calls init again when the window is resized, so clearing prevents duplicate
        // buttons.
        homeButtons.clear()
        val entries = HomeEntry.entries.filter { entry -> entry.isEnabled(enabledGameMask) }
        // More than 10 enabled entries switches to 3 columns in a 416-wide window. With all 13
        // entries that gives 3 columns and (13 + 2) / 3 = 5 rows.
        val columns = if (entries.size > 10) 3 else 2
        windowWidth = if (columns == 3) 416 else MAX_WINDOW_WIDTH
        windowHeight = MAX_WINDOW_HEIGHT
        windowX = SCREEN_MARGIN
        windowY = TOP_OVERHANG
        // The canvas reaches SIDE_OVERHANG past both sides and TOP_OVERHANG above the window,
        // because the close button and the floating title stick out of the panel.
        val canvasWidth = windowWidth + SIDE_OVERHANG * 2
        val canvasHeight = windowHeight + TOP_OVERHANG
        viewport.update(width, height, canvasWidth, canvasHeight)
        val contentTop = contentTop()
        val contentBottom = contentBottom()
        val contentHeight = (contentBottom - contentTop).coerceAtLeast(1)
        val rows = (entries.size + columns - 1) / columns
        // Example for 2 columns: contentWidth is 288 - 12 - 12 = 264, so availableWidth = 252,
        // columnGap = min(126, 4) = 4 and buttonWidth = (252 - 4) / 2 = 124. For 3 columns, (380 -
        // 8) / 3 is also 124, which matches the texture width.
        val availableWidth = (contentWidth() - HOME_BUTTON_SIDE_INSET * 2)
            .coerceAtLeast(MIN_BUTTON_WIDTH * columns)
        val columnGap = (availableWidth / columns).coerceAtLeast(0).coerceAtMost(HOME_COLUMN_GAP)
        val buttonWidth = ((availableWidth - columnGap * (columns - 1)) / columns).coerceAtLeast(MIN_BUTTON_WIDTH)
        val buttonHeight = HOME_BUTTON_HEIGHT
        // The gap drops to the compact 6 only when the normal 8 gaps would not fit. Nothing else
        // shrinks, so a block that is still too tall overflows the content area. With 5 rows, 5*22
        // + 4*8 = 142 fits in the 154-high content area.
        val entryGap = if (contentHeight < rows * buttonHeight + (rows - 1) * BUTTON_GAP) {
            COMPACT_BUTTON_GAP
        } else {
            BUTTON_GAP
        }
        val blockHeight = rows * buttonHeight + (rows - 1) * entryGap
        // Centres the block vertically. For 5 rows at gap 8: 35 + (154 - 142) / 2 = 41.
        val startY = contentTop + (contentHeight - blockHeight) / 2
        // Centres any spare width. For the widths above the spare width is 0, so startX = 20 + 6 =
        // 26.
        val startX = contentX() + HOME_BUTTON_SIDE_INSET + (availableWidth - (columns * buttonWidth + (columns - 1) * columnGap)) / 2

        // The close button is centred on the window's top-right corner: with SIDE_OVERHANG 8 and
        // CLOSE_SIZE 16, half of it lies past the right edge and half above the top.
        val closeX = windowX + windowWidth - SIDE_OVERHANG
        val closeY = windowY - CLOSE_SIZE / 2
        homeButtons.add(
            UiButton(
                x = closeX,
                y = closeY,
                width = CLOSE_SIZE,
                height = CLOSE_SIZE,
                label = Component.empty(),
                style = UiButtonStyle.ICON,
                icon = CLOSE_ICON,
                iconWidth = CLOSE_ICON_SIZE,
                iconHeight = CLOSE_ICON_SIZE,
            ) {
                onClose()
            }
        )

        // Buttons are placed in row-major order; with 3 columns, index 4 lands in column 1, row 1.
        entries.forEachIndexed { index, entry ->
            val column = index % columns
            val row = index / columns
            val x = startX + column * (buttonWidth + columnGap)
            val y = startY + row * (buttonHeight + entryGap)
            homeButtons.add(
                UiButton(
                    x = x,
                    y = y,
                    width = buttonWidth,
                    height = buttonHeight,
                    label = Component.translatable(entry.titleKey),
                    style = UiButtonStyle.IMAGE,
                    icon = homeButtonTexture(entry.textureName),
                    iconWidth = HOME_BUTTON_WIDTH,
                    iconHeight = HOME_BUTTON_HEIGHT,
                ) {
                    // The screen is not closed here; the click only sends the game's networkId to
                    // the server.
                    NetworkManager.sendToServer(HomeActionPacket(entry.game.networkId))
                }
            )
        }
    }

    /**
     * The close button and the standard Escape handling both end here, so the server is told of
     * the close before the screen is removed.
     */
    override fun onClose() {
        NetworkManager.sendToServer(ArcadeViewActionPacket(ArcadeViewActionPacket.ACTION_CLOSE))
        super.onClose()
    }

    /**
     * Called only from render inside the transformed pose with canvas mouse coordinates. The
     * full-screen backdrop is drawn separately, before the transform.
     */
    override fun renderBackground(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        ArcadeTheme.drawPanel(graphics, windowX, windowY, windowWidth, windowHeight)
        drawDecorations(graphics)
    }

    private fun drawChrome(guiGraphics: GuiGraphics) {
        ArcadeTheme.drawFloatingTitle(guiGraphics, windowX, windowY, windowWidth)
        // The title is centred horizontally over the window, inside a 24-unit band that starts 12
        // units above the window's top edge.
        val titleText = title.visualOrderText
        guiGraphics.drawString(
            font,
            titleText,
            windowX + (windowWidth - font.width(titleText)) / 2,
            windowY - 12 + ArcadeTheme.centeredTextY(0, 24, font.lineHeight),
            ArcadeTheme.TEXT_COLOR,
            false
        )
    }

    private fun drawDecorations(guiGraphics: GuiGraphics) {
        ArcadeTheme.drawDecorationLine(
            guiGraphics,
            decorationX(),
            topDecorationY(),
            decorationWidth(),
            ArcadeTheme.Decoration.STAR_LIGHT,
            DECORATION_SIZE,
            1.0f,
        )
        ArcadeTheme.drawDecorationLine(
            guiGraphics,
            decorationX(),
            bottomDecorationY(),
            decorationWidth(),
            ArcadeTheme.Decoration.STAR_LIGHT,
            DECORATION_SIZE,
            1.0f,
        )
    }

    /**
     * Drawing order sets stacking: backdrop in screen space, then panel, decorations, content
     * frame, game buttons, title chrome and finally the close button. popPose must match pushPose,
     * or the scale leaks into later rendering.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.drawArcadeBackdrop()
        // The mouse position is converted to canvas units so that button hover checks line up with
        // the scaled drawing.
        val lx = toLogicalX(mouseX)
        val ly = toLogicalY(mouseY)
        graphics.pose().pushPose()
        graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0.0f)
        graphics.pose().scale(renderScale, renderScale, 1.0f)
        renderBackground(graphics, lx, ly, partialTick)
        renderContentSections(graphics)
        homeButtons.drop(1).forEach { button ->
            button.render(graphics, lx, ly, partialTick)
        }
        drawChrome(graphics)
        // The close button is drawn after the title chrome so it stays on top.
        homeButtons.firstOrNull()?.render(graphics, lx, ly, partialTick)
        graphics.pose().popPose()
    }

    private val renderScale: Float
        get() = viewport.scale

    private val originX: Int
        get() = viewport.originX

    private val originY: Int
        get() = viewport.originY

    private fun toLogicalX(screenX: Int): Int = viewport.toLogicalX(screenX)

    private fun toLogicalY(screenY: Int): Int = viewport.toLogicalY(screenY)

    private fun renderContentSections(guiGraphics: GuiGraphics) {
        ArcadeTheme.drawFrameDark(
            guiGraphics,
            contentX(),
            contentTop(),
            contentWidth(),
            contentHeight(),
        )
    }

    /**
     * Only the left button is hit-tested in canvas units; other buttons, and clicks that no button
     * accepts, go to the default handling.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button)
        }

        val x = toLogicalX(mouseX.toInt())
        val y = toLogicalY(mouseY.toInt())

        // The list is checked in reverse, so game buttons are tried from last to first and the
        // close button is tried last.
        for (homeButton in homeButtons.asReversed()) {
            if (homeButton.isMouseOver(x, y) && homeButton.mouseClicked(x, y)) {
                return true
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Returning false keeps a singleplayer world running while the menu is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Declaration order fixes the order of the buttons in the grid.
     */
    private enum class HomeEntry(
        val titleKey: String,
        val game: ArcadeGame,
        val textureName: String,
    ) {
        SHOP("text.cobblemonminigames.shop.title", ArcadeGame.SHOP, "home_shop"),
        ROULETTE("text.cobblemonminigames.roulette.title", ArcadeGame.ROULETTE, "home_roulette"),
        SLOT_MACHINE("text.cobblemonminigames.slot.title", ArcadeGame.SLOT_MACHINE, "home_slotmachine"),
        DERBY("text.cobblemonminigames.derby.title", ArcadeGame.DERBY, "home_derby"),
        VOLTORB_FLIP("text.cobblemonminigames.voltorb_flip.title", ArcadeGame.VOLTORB_FLIP, "home_voltorbflip"),
        BLACKJACK("text.cobblemonminigames.blackjack.title", ArcadeGame.BLACKJACK, "home_blackjack"),
        FLAPPY_BIRD("text.cobblemonminigames.flappybird.title", ArcadeGame.FLAPPY_BIRD, "home_flappybird"),
        BLOCK_STACKER("text.cobblemonminigames.block_stacker.title", ArcadeGame.BLOCK_STACKER, "home_blockstacker"),
        SNAKE("text.cobblemonminigames.snake.title", ArcadeGame.SNAKE, "home_snake"),
        PINBALL_MEOWTH("text.cobblemonminigames.pinball.table.meowth", ArcadeGame.PINBALL_MEOWTH, "home_pinball_meowth"),
        PINBALL_DIGLETT("text.cobblemonminigames.pinball.table.diglett", ArcadeGame.PINBALL_DIGLETT, "home_pinball_diglett"),
        PINBALL_SEEL("text.cobblemonminigames.pinball.table.seel", ArcadeGame.PINBALL_SEEL, "home_pinball_seel"),
        PINBALL_GENGAR("text.cobblemonminigames.pinball.table.gengar", ArcadeGame.PINBALL_GENGAR, "home_pinball_gengar");

        fun isEnabled(gameMask: Int): Boolean = game.isIncludedIn(gameMask)
    }

    /**
     * Content and decoration rows share the same horizontal inset, made of both paddings: x = 20
     * and width 264 for a 288-wide window at windowX 8.
     */
    private fun contentX(): Int = windowX + CONTENT_HORIZONTAL_PADDING + DECORATION_ROW_PADDING

    private fun contentWidth(): Int = windowWidth - CONTENT_HORIZONTAL_PADDING * 2 - DECORATION_ROW_PADDING * 2

    private fun decorationX(): Int = windowX + CONTENT_HORIZONTAL_PADDING + DECORATION_ROW_PADDING

    private fun decorationWidth(): Int = windowWidth - CONTENT_HORIZONTAL_PADDING * 2 - DECORATION_ROW_PADDING * 2

    /**
     * The horizontal padding constant is also used as the vertical inset for the decoration rows:
     * 12 + 6 = 18.
     */
    private fun topDecorationRowY(): Int = windowY + CONTENT_HORIZONTAL_PADDING

    private fun bottomDecorationRowY(): Int = windowY + windowHeight - CONTENT_HORIZONTAL_PADDING - DECORATION_ROW_HEIGHT

    /**
     * Centres the 5-unit decoration in the 17-unit row with (17 - 5) / 2 = 6.
     */
    private fun topDecorationY(): Int = topDecorationRowY() + (DECORATION_ROW_HEIGHT - DECORATION_SIZE) / 2

    private fun bottomDecorationY(): Int = bottomDecorationRowY() + (DECORATION_ROW_HEIGHT - DECORATION_SIZE) / 2

    /**
     * With CONTENT_GAP 0 the content starts right under the top decoration row: 18 + 17 = 35.
     */
    private fun contentTop(): Int = topDecorationRowY() + DECORATION_ROW_HEIGHT + CONTENT_GAP

    private fun contentBottom(): Int = bottomDecorationRowY() - CONTENT_GAP

    /**
     * This is clamped at 0 for drawing; init uses its own copy clamped at 1.
     */
    private fun contentHeight(): Int = (contentBottom() - contentTop()).coerceAtLeast(0)

    companion object {
        private const val BUTTON_GAP = 8
        private const val COMPACT_BUTTON_GAP = 6
        private const val HOME_COLUMN_GAP = 4
        private const val HOME_BUTTON_SIDE_INSET = 6
        private const val MIN_BUTTON_WIDTH = 72
        private const val MIN_BUTTON_HEIGHT = 22
        private const val HOME_BUTTON_WIDTH = 124
        private const val HOME_BUTTON_HEIGHT = MIN_BUTTON_HEIGHT
        private const val CONTENT_GAP = 0
        private const val CONTENT_HORIZONTAL_PADDING = 6
        private const val DECORATION_SIZE = 5
        private const val DECORATION_ROW_PADDING = 6
        private const val DECORATION_ROW_HEIGHT = 17
        private const val CLOSE_SIZE = 16
        private const val CLOSE_ICON_SIZE = 16
        private const val MAX_WINDOW_WIDTH = 288
        private const val MAX_WINDOW_HEIGHT = 200
        private const val SCREEN_MARGIN = 8
        private const val TOP_OVERHANG = 12
        private const val SIDE_OVERHANG = 8
        private const val MAX_SCALE = 1.0f
        private const val MIN_SCALE = 0.25f
        private val CLOSE_ICON = ResourceLocation.fromNamespaceAndPath(
            "cobblemonminigames",
            "textures/gui/ui/button/square/square_button_cross.png"
        )

        // Builds the texture path from an entry's textureName, so "home_snake" maps to
        // textures/gui/ui/home/home_snake.png.
        private fun homeButtonTexture(name: String): ResourceLocation =
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "textures/gui/ui/home/$name.png")
    }
}
