/*
 * Mirrors the Voltorb Flip game state the server sends, draws it on a 240x160 logical board
 * through a scaled viewport, and turns key presses and clicks into action packets. The screen
 * holds no game rules of its own. applyState is the only way server data gets in, and render reads
 * those fields every frame. The win and no-coins dialogs are cached and rebuilt only when the
 * amount they show changes. localTick, advanced by tick, drives the phase fade and the timeout of
 * the no-coins window, and closing the screen sends a quit action unless the server asked for the
 * close.
 */
package com.talvario.cobblemonminigames.games.voltorbflip

import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.voltorbflip.network.VoltorbFlipActionPacket
import com.talvario.cobblemonminigames.games.voltorbflip.network.VoltorbFlipStatePacket
import dev.architectury.networking.NetworkManager
import kotlin.math.abs
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.lwjgl.glfw.GLFW

@OnlyIn(Dist.CLIENT)
class VoltorbFlipScreen : Screen(Component.translatable("text.cobblemonminigames.voltorb_flip.title")) {
    private var coins = 0
    private var balance = 0L
    private var cost = 10
    private var level = 1
    /**
     * -1 is the pre-game phase, PHASE_PLAYING and PHASE_WIN are the active phases, and any other
     * value is drawn as a lost round.
     */
    private var phase = -1
    private var cursorX = 2
    private var cursorY = 2
    /**
     * 0 means reveal mode and 1 to 4 select a note slot; the same number indexes the five-slot
     * notes bar and picks the cursor sprites.
     */
    private var writeValue = 0
    private var winnings = 0
    private var tickCounter = 0
    private var resultTicks = 0
    /**
     * Row-major 5x5 board: -1 is a hidden card, 0 is a Voltorb, and any other value is drawn as
     * its card, with anything but 2 or 3 shown as 1.
     */
    private var values = List(25) { -1 }
    /**
     * Per-cell bitmask of the player's notes, decoded by drawCardNotes.
     */
    private var notes = List(25) { 0 }
    private var rowValues = List(5) { 0 }
    private var rowVoltorbs = List(5) { 0 }
    private var columnValues = List(5) { 0 }
    private var columnVoltorbs = List(5) { 0 }
    private val viewport = SCREEN_SPEC.createViewport()
    /**
     * Set before the screen closes itself on the server's request, so that removed does not send a
     * quit action back.
     */
    private var closingFromServer = false
    private var localTick = 0
    private var fadeStartTick = 0
    /**
     * Starts at minus the visible time, so localTick - noCoinsShownTick is already 80 at tick 0
     * and the window stays hidden until showNoCoins runs.
     */
    private var noCoinsShownTick = -NO_COINS_VISIBLE_TICKS
    private var noCoinsDismissed = false
    /**
     * Last phase seen, used to restart the fade only when the phase actually changes.
     */
    private var previousPhase = -1
    private var noCoinsDialog: ArcadeDialog? = null
    /**
     * Cost the cached no-coins dialog was built with; -1 forces the first build.
     */
    private var noCoinsDialogCost = -1
    private var winDecisionDialog: ArcadeDialog? = null
    private var winDecisionDialogWinnings = -1

    override fun tick() {
        localTick++
    }

    fun applyState(packet: VoltorbFlipStatePacket) {
        // A QUIT message closes the screen at once and skips the rest of the packet.
        if (packet.message == "QUIT") {
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }
        coins = packet.coins
        balance = packet.balance
        cost = packet.cost
        level = packet.level
        phase = packet.phase
        // For example, a switch to phase 0 that arrives at localTick 100 sets fadeStartTick to
        // 100, and the fade runs from there.
        if (phase != previousPhase) {
            fadeStartTick = localTick
            previousPhase = phase
        }
        // Dropping the cached win dialog on leaving the win phase makes the next win build a fresh
        // one.
        if (phase != PHASE_WIN) {
            winDecisionDialog = null
            winDecisionDialogWinnings = -1
        }
        if (packet.message == "NO COINS") showNoCoins()
        cursorX = packet.cursorX
        cursorY = packet.cursorY
        writeValue = packet.writeValue
        winnings = packet.winnings
        tickCounter = packet.tickCounter
        resultTicks = packet.resultTicks
        // pad fixes each list at the size that drawCard and drawBoard index, fills missing entries
        // with the fallback and drops extra ones, so a short packet cannot cause an out-of-range
        // read.
        values = packet.values.pad(25, -1)
        notes = packet.notes.pad(25, 0)
        rowValues = packet.rowValues.pad(5, 0)
        rowVoltorbs = packet.rowVoltorbs.pad(5, 0)
        columnValues = packet.columnValues.pad(5, 0)
        columnVoltorbs = packet.columnVoltorbs.pad(5, 0)
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title, coins = balance)
        SCREEN_SPEC.updateViewport(viewport, width, height)

        // Everything between begin and end uses logical board coordinates, so mouse positions are
        // converted before reaching the dialogs.
        viewport.begin(graphics)
        drawBoard(graphics)
        // The no-coins window wins over the win dialog; at most one dialog is drawn per frame.
        if (shouldShowNoCoinsWindow()) {
            noCoinsDialog().render(graphics, toLogicalX(mouseX), toLogicalY(mouseY), partialTick)
        } else if (phase == PHASE_WIN) {
            winDialog().render(graphics, toLogicalX(mouseX), toLogicalY(mouseY), partialTick)
        }
        viewport.end(graphics)
    }

    private fun drawBoard(g: GuiGraphics) {
        g.blit(GAME_BOARD, 0, 0, 0f, 0f, 240, 160, 240, 160)

        // Cards sit on a 24-pixel grid starting at (24, 8).
        for (y in 0..4) for (x in 0..4) drawCard(g, x, y)
        for (i in 0..4) {
            // Row clues go in the column right of the grid at x 144, and column clues in the row
            // below it at y 128.
            drawClue(g, 144, 8 + i * 24, rowValues[i], rowVoltorbs[i])
            drawClue(g, 24 + i * 24, 128, columnValues[i], columnVoltorbs[i])
        }

        drawNotesBar(g)
        drawDigits(g, coins, 181, 138)
        g.blit(COINS, 182, 124, 0f, 0f, 32, 16, 32, 16)
        // Any phase other than the pre-game phase (-1), playing, or player decision is treated as a
        // lost round.
        if (phase !in listOf(-1, PHASE_PLAYING, PHASE_WIN)) {
            val text = Component.translatable("text.cobblemonminigames.voltorb_flip.lose")
            g.fill(52, 65, 164, 94, 0xD0082820.toInt())
            g.renderOutline(52, 65, 112, 29, 0xFFFF6868.toInt())
            g.drawCenteredString(font, text, 108, 76, 0xFFFFFFFF.toInt())
        }
        // Drawn last on the board, so the fade covers the cards and lose banner but not the
        // dialogs that render draws afterwards.
        drawPaletteFade(g)
    }

    private fun drawPaletteFade(g: GuiGraphics) {
        if (phase == -1) return
        // The overlay fades out from black over six ticks: two ticks in, 255 * (6 - 2) / 6 = 170,
        // and from six ticks on, alpha is 0.
        val alpha = if (phase == PHASE_PLAYING) {
            val elapsedTicks = localTick - fadeStartTick
            255 * (FADE_TICKS - elapsedTicks).coerceIn(0, FADE_TICKS) / FADE_TICKS
        } else {
            // Outside the playing phase the fade follows the server's resultTicks instead of the
            // local clock.
            255 * (FADE_TICKS - resultTicks).coerceIn(0, FADE_TICKS) / FADE_TICKS
        }
        // Shifting alpha into the top byte gives black at that opacity.
        if (alpha > 0) g.fill(0, 0, 240, 160, alpha shl 24)
    }

    private fun drawCard(g: GuiGraphics, x: Int, y: Int) {
        val index = y * 5 + x
        val left = 24 + x * 24
        val top = 8 + y * 24
        val value = values[index]
        // The cursor and mode sprites appear only during the playing phase, which is the only phase
        // that accepts movement and note keys.
        val selected = x == cursorX && y == cursorY && phase == PHASE_PLAYING
        if (value < 0) {
            g.blit(CARD_HIDDEN, left, top, 0f, 0f, 24, 24, 24, 24)
            drawCardNotes(g, left, top, notes[index])
        } else {
            g.blit(
                when (value) {
                    0 -> CARD_VOLTORB
                    2 -> CARD_2
                    3 -> CARD_3
                    else -> CARD_1
                },
                left,
                top,
                0f,
                0f,
                24,
                24,
                24,
                24,
            )
        }
        if (selected) {
            // The sprite sheet is 32x128 with four 32-pixel rows: pointer rows at 0 and 32 and
            // outline rows at 64 and 96, with reveal mode using the first of each pair.
            val pointerV = if (writeValue == 0) 0f else 32f
            val outlineV = if (writeValue == 0) 64f else 96f
            g.blit(SPRITES, left, top, 0f, outlineV, 32, 32, 32, 128)
            // The pointer is drawn 4 pixels left of and 16 pixels above the card.
            g.blit(SPRITES, left - 4, top - 16, 0f, pointerV, 32, 32, 32, 128)
        }
    }

    // Mask bits: 8 = Voltorb note, 1/2/4 = notes for the values 1/2/3.
    private fun drawCardNotes(g: GuiGraphics, left: Int, top: Int, mask: Int) {
        // Each note sits in a corner of the card: Voltorb top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right.
        if (mask and 8 != 0) g.blit(NOTE_VOLTORB, left, top, 0f, 0f, 8, 8, 8, 8)
        if (mask and 1 != 0) g.blit(NOTE_1, left + 16, top, 0f, 0f, 8, 8, 8, 8)
        if (mask and 2 != 0) g.blit(NOTE_2, left, top + 16, 0f, 0f, 8, 8, 8, 8)
        if (mask and 4 != 0) g.blit(NOTE_3, left + 16, top + 16, 0f, 0f, 8, 8, 8, 8)
    }

    private fun drawClue(g: GuiGraphics, left: Int, top: Int, value: Int, bombs: Int) {
        // The tens digit is drawn only from 10 up; a value of 12 draws 1 at left+7 and 2 at
        // left+14, with the Voltorb count in grey below.
        if (value >= 10) drawClueDigit(g, CLUE_DIGITS_WHITE, value / 10, left + 7, top + 5)
        drawClueDigit(g, CLUE_DIGITS_WHITE, value % 10, left + 14, top + 5)
        drawClueDigit(g, CLUE_DIGITS_GREY, bombs, left + 14, top + 13)
    }

    /**
     * The digit strip is 5x80 with one 8-pixel row per digit, and out-of-range digits are clamped
     * to 0..9.
     */
    private fun drawClueDigit(g: GuiGraphics, texture: ResourceLocation, digit: Int, x: Int, y: Int) =
        g.blit(texture, x, y, 0f, digit.coerceIn(0, 9) * 8f, 5, 8, 5, 80)

    private fun drawNotesBar(g: GuiGraphics) {
        for (index in 0..4) {
            val texture = when {
                // Only the slot equal to writeValue is highlighted, and slot 0 uses the reveal
                // sprite.
                writeValue != index -> MODE_UNSELECTED
                index == 0 -> MODE_REVEAL_SELECTED
                else -> MODE_NOTE_SELECTED
            }
            g.blit(texture, 176 + index * 8, 40, 0f, 0f, 8, 8, 8, 8)
        }
    }

    private fun drawDigits(g: GuiGraphics, value: Int, x: Int, y: Int) {
        // Clamped and zero-padded to four digits, so 42 draws as 0042, each digit taken from a
        // 16-pixel row of the 8x160 strip.
        val digits = value.coerceIn(0, 9999).toString().padStart(4, '0')
        digits.forEachIndexed { index, c ->
            g.blit(DIGITS, x + index * 8, y, 0f, c.digitToInt() * 16f, 8, 16, 8, 160)
        }
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val game = "voltorbflip"
        when {
            // In the win phase, quitting sends B, which the win dialog also uses for cashing out.
            keyCode == GLFW.GLFW_KEY_ESCAPE || KeybindsConfig.matches(game, "quit", keyCode) -> send(if (phase == PHASE_WIN) ACTION_B else ACTION_QUIT)
            phase == -1 && KeybindsConfig.matches(game, "confirm", keyCode) -> attemptStart()
            phase == -1 && KeybindsConfig.matches(game, "back", keyCode) -> send(ACTION_B)
            phase == PHASE_WIN && KeybindsConfig.matches(game, "confirm", keyCode) -> send(ACTION_A)
            phase == PHASE_WIN && KeybindsConfig.matches(game, "back", keyCode) -> send(ACTION_B)
            // Outside the playing phase, unmatched keys are swallowed rather than passed to the
            // base screen.
            phase != PHASE_PLAYING -> return true
            KeybindsConfig.matches(game, "left", keyCode) -> send(ACTION_LEFT)
            KeybindsConfig.matches(game, "right", keyCode) -> send(ACTION_RIGHT)
            KeybindsConfig.matches(game, "up", keyCode) -> send(ACTION_UP)
            KeybindsConfig.matches(game, "down", keyCode) -> send(ACTION_DOWN)
            KeybindsConfig.matches(game, "note_prev", keyCode) -> send(ACTION_NOTE_PREV)
            KeybindsConfig.matches(game, "note_next", keyCode) -> send(ACTION_NOTE_NEXT)
            KeybindsConfig.matches(game, "confirm", keyCode) -> send(ACTION_A)
            KeybindsConfig.matches(game, "back", keyCode) -> send(ACTION_B)
            else -> return super.keyPressed(keyCode, scanCode, modifiers)
        }
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val x = viewport.toLogicalX(mouseX.toInt())
        val y = viewport.toLogicalY(mouseY.toInt())
        // The no-coins dialog gets the first chance at a click; if it does not consume it,
        // handling continues below.
        if (shouldShowNoCoinsWindow() && noCoinsDialog().mouseClicked(x, y)) {
            return true
        }
        if (phase == PHASE_WIN) {
            // Every left click in the win phase is consumed, even one outside the dialog.
            winDialog().mouseClicked(x, y)
            return true
        }
        if (phase == -1) {
            attemptStart(); return true
        }
        if (phase != PHASE_PLAYING) return super.mouseClicked(mouseX, mouseY, button)
        // The grid covers five 24-pixel cells per axis; a click at (60, 40) gives column 36 / 24 =
        // 1 and row 32 / 24 = 1, so index 6 is sent.
        if (x in 24..143 && y in 8..127) {
            send(ACTION_A, ((y - 8) / 24) * 5 + ((x - 24) / 24)); return true
        }
        // The previous and next buttons are checked before the notes bar, so they take the click
        // on rows 48 and 49, where their areas meet the bar's.
        if (x in NOTE_PREV_X..(NOTE_PREV_X + NOTE_BUTTON_WIDTH - 1) && y in NOTE_BUTTON_Y..NOTE_BUTTON_Y + NOTE_BUTTON_HEIGHT - 1) {
            send(ACTION_NOTE_PREV); return true
        }
        if (x in NOTE_NEXT_X..(NOTE_NEXT_X + NOTE_BUTTON_WIDTH - 1) && y in NOTE_BUTTON_Y..NOTE_BUTTON_Y + NOTE_BUTTON_HEIGHT - 1) {
            send(ACTION_NOTE_NEXT); return true
        }
        if (x in 176..215 && y in 40..49) {
            // Step the note mode one slot at a time until the clicked slot is selected.
            val target = ((x - 176) / 8).coerceIn(0, 4)
            // For example, clicking x 200 gives target 24 / 8 = 3; with writeValue 1, two
            // NOTE_NEXT actions are sent, because writeValue changes only when the next state
            // packet arrives.
            repeat(abs(target - writeValue)) { send(if (target > writeValue) ACTION_NOTE_NEXT else ACTION_NOTE_PREV) }
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Returning false keeps a single-player world running while the game is open.
     */
    override fun isPauseScreen() = false
    /**
     * Escape is handled in keyPressed, where it becomes a game action instead of closing the
     * screen directly.
     */
    override fun shouldCloseOnEsc() = false
    override fun removed() {
        // removed runs on every close, so a close started by the player tells the server to quit.
        if (!closingFromServer) send(ACTION_QUIT)
        super.removed()
    }

    // A value of -1 means the action targets no specific cell.
    private fun send(action: Int, value: Int = -1) = NetworkManager.sendToServer(VoltorbFlipActionPacket(action, value))

    private fun attemptStart() {
        // This check uses the local balance; the server can still answer with a NO COINS message,
        // which applyState also shows.
        if (balance < cost) showNoCoins() else send(ACTION_A)
    }

    private fun noCoinsDialog(): ArcadeDialog {
        val existing = noCoinsDialog
        // The cached dialog is reused while the cost it shows is unchanged.
        if (existing != null && noCoinsDialogCost == cost) {
            return existing
        }
        noCoinsDialogCost = cost
        // The dismiss callback sets noCoinsDismissed, which hides the window before its timeout.
        return ArcadeDialog(
            120,
            80,
            160,
            88,
            null,
            emptyList(),
            { noCoinsDismissed = true },
            noCoinsDialogLines(NO_COINS_TEXT_KEYS, cost),
        ).also { noCoinsDialog = it }
    }

    private fun winDialog(): ArcadeDialog {
        val existing = winDecisionDialog
        if (existing != null && winDecisionDialogWinnings == winnings) {
            return existing
        }
        winDecisionDialogWinnings = winnings
        return ArcadeDialog(
            120,
            80,
            176,
            104,
            null,
            emptyList(),
            null,
            listOf(
                Component.translatable("text.cobblemonminigames.voltorb_flip.win"),
                Component.translatable("text.cobblemonminigames.voltorb_flip.cashout_reward_amount", winnings.coerceAtLeast(0)),
                Component.translatable("text.cobblemonminigames.voltorb_flip.cashout_reward_currency"),
            ),
            listOf(
                ArcadeDialog.Action(
                    Component.translatable("text.cobblemonminigames.voltorb_flip.cashout"),
                    { send(ACTION_B) }
                ),
                ArcadeDialog.Action(
                    Component.translatable("text.cobblemonminigames.voltorb_flip.continue"),
                    { send(ACTION_A) }
                ),
            )
        ).also { winDecisionDialog = it }
    }

    private fun showNoCoins() {
        // Calling this again while the window is visible does not extend its timeout.
        if (shouldShowNoCoinsWindow()) return
        noCoinsShownTick = localTick
        noCoinsDismissed = false
    }

    private fun shouldShowNoCoinsWindow(): Boolean =
        !noCoinsDismissed && localTick - noCoinsShownTick < NO_COINS_VISIBLE_TICKS

    private fun toLogicalX(screenX: Int): Int = viewport.toLogicalX(screenX)
    private fun toLogicalY(screenY: Int): Int = viewport.toLogicalY(screenY)
    private fun List<Int>.pad(size: Int, fallback: Int): List<Int> = List(size) { getOrElse(it) { fallback } }

    companion object {
        /**
         * Action codes sent to the server in VoltorbFlipActionPacket; they must match the server's
         * meaning of each number.
         */
        private const val ACTION_A = 0
        private const val ACTION_B = 1
        private const val ACTION_LEFT = 2
        private const val ACTION_RIGHT = 3
        private const val ACTION_UP = 4
        private const val ACTION_DOWN = 5
        private const val ACTION_NOTE_PREV = 6
        private const val ACTION_NOTE_NEXT = 7
        private const val ACTION_QUIT = 8
        private const val PHASE_PLAYING = 0
        private const val PHASE_WIN = 1
        /**
         * Length of the phase fade in ticks, used both with the local clock and with the server's
         * resultTicks.
         */
        private const val FADE_TICKS = 6
        private const val NO_COINS_VISIBLE_TICKS = 80
        /**
         * The note buttons are 15x8 pixels in logical coordinates: previous spans x 181..195, next
         * spans x 197..211, both at y 48..55.
         */
        private const val NOTE_PREV_X = 181
        private const val NOTE_NEXT_X = 197
        private const val NOTE_BUTTON_Y = 48
        private const val NOTE_BUTTON_WIDTH = 15
        private const val NOTE_BUTTON_HEIGHT = 8

        private val NO_COINS_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.voltorb_flip.no_coins.1",
            "text.cobblemonminigames.voltorb_flip.no_coins.2",
        )
        private fun texture(name: String): ResourceLocation = SCREEN_SPEC.texture(name)

        private val GAME_BOARD = texture("game_board.png")
        private val SPRITES = texture("sprites.png")
        private val COINS = texture("coins.png")
        private val DIGITS = texture("digits.png")
        private val CARD_HIDDEN = texture("card_hidden.png")
        private val CARD_1 = texture("card_1.png")
        private val CARD_2 = texture("card_2.png")
        private val CARD_3 = texture("card_3.png")
        private val CARD_VOLTORB = texture("card_voltorb.png")
        private val NOTE_VOLTORB = texture("note_voltorb.png")
        private val NOTE_1 = texture("note_1.png")
        private val NOTE_2 = texture("note_2.png")
        private val NOTE_3 = texture("note_3.png")
        private val MODE_NOTE_SELECTED = texture("mode_note_selected.png")
        private val MODE_REVEAL_SELECTED = texture("mode_reveal_selected.png")
        private val MODE_UNSELECTED = texture("mode_unselected.png")
        private val CLUE_DIGITS_WHITE = texture("clue_digits_white.png")
        private val CLUE_DIGITS_GREY = texture("clue_digits_grey.png")
    }
}
