/*
 * Draws a client-side debug panel to the left of a game's viewport, holding a title,
 * caller-supplied state lines and a grid of action buttons, and turns clicks on those buttons into
 * action ids passed to sendAction. Both render and mouseClicked rebuild the same layout from the
 * viewport and the current number of state lines. A click therefore lands on the button that was
 * drawn only while stateLines keeps returning the same count. Nothing is drawn or handled while
 * ArcadeDebug reports debugging off for the game.
 */
package com.talvario.cobblemonminigames.client.debug

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.debug.ArcadeDebug
import com.talvario.cobblemonminigames.client.ui.core.LogicalViewport
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
class GameDebugOverlay(
    private val game: ArcadeGame,
    private val width: Int,
    private val columns: Int = 1,
    private val actions: List<DebugAction>,
    private val stateLines: () -> List<String> = { emptyList() },
    private val sendAction: (Int) -> Unit,
    private val style: DebugOverlayStyle = DebugOverlayStyle(),
) {
    init {
        // Width must leave room for padding on both sides, so a width of 8 or less throws
        // IllegalArgumentException at construction.
        require(width > PADDING * 2)
        require(columns > 0)
    }

    fun render(graphics: GuiGraphics, font: Font, viewport: LogicalViewport) {
        if (!ArcadeDebug.isEnabled(game)) return
        val lines = stateLines()
        // The layout is recomputed every frame rather than cached, so viewport moves and changes
        // in line count show up at once.
        val layout = layout(viewport, lines.size)
        graphics.fill(
            layout.x,
            layout.y,
            layout.x + width,
            layout.y + layout.height,
            style.background,
        )
        // One-pixel border strip along the top edge only.
        graphics.fill(layout.x, layout.y, layout.x + width, layout.y + 1, style.border)
        graphics.drawString(
            font,
            "DEBUG",
            layout.contentX,
            layout.contentY,
            style.text,
            false,
        )
        lines.forEachIndexed { index, line ->
            graphics.drawString(
                font,
                line,
                layout.contentX,
                layout.contentY + TITLE_HEIGHT + index * LINE_HEIGHT,
                style.secondaryText,
                false,
            )
        }
        layout.buttons.forEach { button ->
            graphics.fill(
                button.x,
                button.y,
                button.right,
                button.bottom,
                style.buttonBackground,
            )
            graphics.fill(button.x, button.y, button.right, button.y + 1, style.border)
            // Centres the label, e.g. a 54-wide button with a 20-wide label starts text 17 pixels
            // in.
            val textX = button.x + (button.width - font.width(button.action.label)) / 2
            graphics.drawString(
                font,
                button.action.label,
                textX,
                button.y + BUTTON_TEXT_Y,
                style.text,
                false,
            )
        }
    }

    fun mouseClicked(mouseX: Int, mouseY: Int, viewport: LogicalViewport): Boolean {
        if (!ArcadeDebug.isEnabled(game)) return false
        // The first button containing the point wins; gaps keep buttons from overlapping, so at
        // most one matches.
        val button = layout(viewport, stateLines().size)
            .buttons
            .firstOrNull { it.contains(mouseX, mouseY) } ?: return false
        sendAction(button.action.actionId)
        return true
    }

    private fun layout(viewport: LogicalViewport, lineCount: Int): OverlayLayout {
        // Columns are capped by the action count, so 3 columns with 2 actions give 2 columns. The
        // floor of 1 keeps the divisor non-zero when there are no actions.
        val columnCount = columns.coerceAtMost(actions.size.coerceAtLeast(1))
        val rowCount = (actions.size + columnCount - 1) / columnCount
        // With width 120 and 2 columns, (120 - 8 - 4) / 2 = 54 per button; integer division can
        // leave a few pixels unused on the right.
        val buttonWidth = (width - PADDING * 2 - BUTTON_GAP * (columnCount - 1)) / columnCount
        // The top padding plus TITLE_HEIGHT is 4 + 12. With 2 state lines and some
        // actions, buttons start at 16 + 22 + 4 = 42.
        val buttonsTop = PADDING + TITLE_HEIGHT + lineCount * LINE_HEIGHT + if (actions.isEmpty()) {
            0
        } else {
            SECTION_GAP
        }
        // With no actions rowCount is 0, and coerceAtLeast stops the gap term going negative, so
        // the panel ends just below the state lines.
        val height =
            buttonsTop +
                rowCount * BUTTON_HEIGHT +
                (rowCount - 1).coerceAtLeast(0) * BUTTON_GAP +
                PADDING
        // The panel sits 8 pixels left of the viewport but never closer than 4 pixels to the
        // screen edge, so with a narrow left margin it overlaps the viewport.
        val x = (viewport.originX - width - VIEWPORT_GAP).coerceAtLeast(SCREEN_MARGIN)
        val y = viewport.originY.coerceAtLeast(SCREEN_MARGIN)
        val buttons = actions.mapIndexed { index, action ->
            val column = index % columnCount
            val row = index / columnCount
            DebugButtonLayout(
                action = action,
                x = x + PADDING + column * (buttonWidth + BUTTON_GAP),
                y = y + buttonsTop + row * (BUTTON_HEIGHT + BUTTON_GAP),
                width = buttonWidth,
            )
        }
        return OverlayLayout(
            x = x,
            y = y,
            contentX = x + PADDING,
            contentY = y + PADDING,
            height = height,
            buttons = buttons,
        )
    }

    private data class OverlayLayout(
        val x: Int,
        val y: Int,
        val contentX: Int,
        val contentY: Int,
        val height: Int,
        val buttons: List<DebugButtonLayout>,
    )

    private data class DebugButtonLayout(
        val action: DebugAction,
        val x: Int,
        val y: Int,
        val width: Int,
    ) {
        val right: Int get() = x + width
        val bottom: Int get() = y + BUTTON_HEIGHT

        /**
         * Ranges are half-open, excluding the right and bottom pixels, which matches the exclusive
         * end coordinates used by fill.
         */
        fun contains(mouseX: Int, mouseY: Int): Boolean =
            mouseX in x until right && mouseY in y until bottom
    }

    companion object {
        private const val PADDING = 4
        private const val SCREEN_MARGIN = 4
        private const val VIEWPORT_GAP = 8
        private const val TITLE_HEIGHT = 12
        private const val LINE_HEIGHT = 11
        private const val SECTION_GAP = 4
        private const val BUTTON_HEIGHT = 16
        private const val BUTTON_GAP = 4
        private const val BUTTON_TEXT_Y = 4
    }
}
