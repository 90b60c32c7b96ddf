/*
 * Client-side blackjack table that only mirrors server state and forwards the player's input. The
 * server pushes BlackjackStatePacket snapshots into applyState, which overwrites every displayed
 * field. render then draws the table, the cards, the digit counters and the option column inside a
 * scaled viewport, followed by a side panel with the wager, the turn and a localized result
 * message. Key presses and left clicks become BlackjackActionPacket actions sent to the server, so
 * the screen never changes game state itself. A "NO COINS" message opens a dialog that lasts a
 * fixed number of local ticks.
 */
package com.talvario.cobblemonminigames.games.blackjack

import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.blackjack.network.BlackjackActionPacket
import com.talvario.cobblemonminigames.games.blackjack.network.BlackjackStatePacket
import dev.architectury.networking.NetworkManager
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.lwjgl.glfw.GLFW

@OnlyIn(Dist.CLIENT)
class BlackjackScreen : Screen(Component.translatable("text.cobblemonminigames.blackjack.title")) {
    /**
     * The fields from here through message are display copies of server state, overwritten
     * together by applyState.
     */
    private var balance: Long = 0
    private var wager: Int = 0
    private var phase: Int = 0
    private var optionMode: Int = 0
    private var selectedOption: Int = 0
    private var playerCards: List<Int> = emptyList()
    private var dealerCards: List<Int> = emptyList()
    private var dealerHoleHidden: Boolean = false
    private var playerTotal: Int = 0
    private var dealerTotal: Int = 0
    private var insurance: Boolean = false
    private var result: Int = 0
    private var payout: Int = 0
    /**
     * Default text shown before the first state packet arrives.
     */
    private var message: String = "PLACE BET"
    private val viewport = SCREEN_SPEC.createViewport()
    /**
     * Counts client ticks while the screen is open and is the only clock the no-coins dialog uses.
     */
    private var localTick: Int = 0
    /**
     * Set when the server sends QUIT, so that removed() does not send a quit action back to the
     * server.
     */
    private var closingFromServer: Boolean = false
    /**
     * Starts at minus the visible duration, so at tick 0 the gap is 0 - (-80) = 80, which is not
     * below 80, and the dialog starts hidden.
     */
    private var noCoinsShownTick: Int = -NO_COINS_VISIBLE_TICKS
    private var noCoinsDismissed: Boolean = false
    /**
     * Remembers whether the previous packet carried "NO COINS", so the dialog opens only on the
     * change from absent to present.
     */
    private var noCoinsSignalActive: Boolean = false
    private var noCoinsDialog: ArcadeDialog? = null
    /**
     * Cost the cached dialog was built for; -1 means no dialog has been built yet.
     */
    private var noCoinsDialogCost: Int = -1

    override fun tick() {
        localTick += 1
    }

    /**
     * A QUIT message closes the screen and skips copying the packet's other fields.
     */
    fun applyState(packet: BlackjackStatePacket) {
        if (packet.message == "QUIT") {
            // The flag must be set before setScreen(null), because closing calls removed(), which
            // checks it.
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }
        balance = packet.balance
        wager = packet.wager
        phase = packet.phase
        optionMode = packet.optionMode
        selectedOption = packet.selectedOption
        playerCards = packet.playerCards
        dealerCards = packet.dealerCards
        dealerHoleHidden = packet.dealerHoleHidden
        playerTotal = packet.playerTotal
        dealerTotal = packet.dealerTotal
        insurance = packet.insurance
        result = packet.result
        payout = packet.payout
        message = packet.message

        // Repeated "NO COINS" packets do not reopen a dismissed dialog; the signal must first
        // clear on a packet with another message.
        val noCoinsSignal = message == "NO COINS"
        if (noCoinsSignal && !noCoinsSignalActive) showNoCoins()
        noCoinsSignalActive = noCoinsSignal
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title)
        SCREEN_SPEC.updateViewport(viewport, width, height)

        // The game area and the dialog share one begin/end pair with the true flag; the side panel
        // is drawn in a separate pair without it.
        viewport.begin(graphics, true)
        drawGame(graphics)
        if (shouldShowNoCoinsWindow()) {
            // Mouse coordinates are converted to logical space, the same way mouseClicked converts
            // them, so hover and click hit-testing match.
            noCoinsDialog().render(graphics, toLogicalX(mouseX), toLogicalY(mouseY), partialTick)
        }
        viewport.end(graphics, true)

        viewport.begin(graphics)
        drawInfoPanel(graphics)
        viewport.end(graphics)
    }

    /**
     * Left empty because render paints the whole screen itself.
     */
    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) = Unit

    private fun drawGame(g: GuiGraphics) {
        g.blit(BACKGROUND, 0, 0, 0f, 0f, SCREEN_SPEC.contentWidth, SCREEN_SPEC.contentHeight, SCREEN_SPEC.contentWidth, SCREEN_SPEC.contentHeight)
        // Player cards are drawn before dealer cards.
        drawCards(g, playerCards, true)
        drawCards(g, dealerCards, false)
        // The card back covers dealer slot 1 using the two-card layout; e.g. dealer center x 48
        // gives top-left (32, 8).
        if (dealerHoleHidden) {
            val position = cardPosition(1, false, 2)
            g.blit(CARD_BACK, position.first, position.second, 0f, 0f, CARD_WIDTH, CARD_HEIGHT, CARD_WIDTH, CARD_HEIGHT)
        }
        if (phase == BlackjackController.PHASE_BETTING) {
            g.blit(POPUP, 48, 24, 0f, 0f, 64, 64, 64, 64)
        }
        // Balance is clamped to fit four digits, so 12345 shows as 9999 and a negative value shows
        // as 0000.
        drawDigits(g, balance.coerceIn(0L, 9999L).toInt(), 184, 15, CREDIT_DIGITS, 4)
        drawDigits(g, playerTotal.coerceIn(0, 99), 176, 124, PLAYER_DIGITS, 2)
        drawDigits(g, dealerTotal.coerceIn(0, 99), 207, 124, DEALER_DIGITS, 2)
        drawOptions(g)
    }

    private fun drawCards(g: GuiGraphics, cards: List<Int>, player: Boolean) {
        // Iterates from the last card to the first, so lower-index cards are drawn last and sit on
        // top where cards overlap.
        for (index in cards.indices.reversed()) {
            val card = cards[index].coerceIn(0, 51)
            val position = cardPosition(index, player, cards.size)
            // The sheet is 13 columns of 32px by 4 rows of 64px (416x256); card 27 gives rank 1
            // and suit 2, so it reads from u=32, v=128.
            val rank = card % 13
            val suit = card / 13
            g.blit(CARDS, position.first, position.second, (rank * CARD_WIDTH).toFloat(), (suit * CARD_HEIGHT).toFloat(), CARD_WIDTH, CARD_HEIGHT, 416, 256)
        }
    }

    private fun cardPosition(index: Int, player: Boolean, count: Int): Pair<Int, Int> {
        // More than five cards switches to the compact tables, which space centers 16px apart
        // instead of 32px.
        val centers = if (player) {
            if (count > 5) PLAYER_COMPACT_X else PLAYER_X
        } else {
            if (count > 5) DEALER_COMPACT_X else DEALER_X
        }
        // An index past the nine table entries falls back to the last entry's center (16 for the
        // player, 144 for the dealer).
        val centerX = centers.getOrElse(index) { if (player) 16 else 144 }
        val centerY = if (player) 104 else 40
        // Converts the center to a top-left corner; player index 0 with two cards has center
        // (144,104) and returns (128,72).
        return centerX - CARD_WIDTH / 2 to centerY - CARD_HEIGHT / 2
    }

    private fun drawOptions(g: GuiGraphics) {
        if (optionMode == BlackjackController.MODE_DISABLED) return
        // Options 1 and 2 use their first sprite row only in bet mode and the second row in every
        // other enabled mode.
        val playMode = optionMode != BlackjackController.MODE_BET
        g.blit(OPTION_1, OPTION_X, OPTION_Y, 0f, if (playMode) 16f else 0f, 32, 16, 32, 48)
        g.blit(OPTION_2, OPTION_X, OPTION_Y + 16, 0f, if (playMode) 16f else 0f, 32, 16, 32, 48)
        // The third option is hidden in PLAY mode; its frame is 1 for double, 2 for insurance and
        // 0 otherwise.
        if (optionMode != BlackjackController.MODE_PLAY) {
            val frame = when (optionMode) {
                BlackjackController.MODE_DOUBLE -> 1
                BlackjackController.MODE_INSURANCE -> 2
                else -> 0
            }
            g.blit(OPTION_3, OPTION_X, OPTION_Y + 32, 0f, (frame * 16).toFloat(), 32, 16, 32, 64)
        }
        // Clamped to the visible option count; selectedOption 2 puts the cursor at y 27 + 2*16 =
        // 59.
        val cursorY = CURSOR_Y + selectedOption.coerceIn(0, optionCount() - 1) * OPTION_HEIGHT
        g.blit(CURSOR, CURSOR_X, cursorY, 0f, 0f, 64, 32, 64, 32)
    }

    private fun drawDigits(g: GuiGraphics, value: Int, x: Int, y: Int, texture: ResourceLocation, count: Int) {
        // padStart followed by takeLast always yields exactly count characters; value 7 with count
        // 2 becomes "07".
        val digits = value.toString().padStart(count, '0').takeLast(count)
        // Each digit d is read from a strip 8 wide and 160 tall at v = d*16.
        digits.forEachIndexed { index, c ->
            g.blit(texture, x + index * 8, y, 0f, (c.digitToInt() * 16).toFloat(), 8, 16, 8, 160)
        }
    }

    private fun drawInfoPanel(g: GuiGraphics) {
        // The panel is skipped entirely when the spec has no side panel; y advances as the local
        // helpers draw.
        val box = SCREEN_SPEC.sidePanel() ?: return
        val font = Minecraft.getInstance().font
        val margin = PANEL_PADDING
        val x = box.x + margin
        val w = box.width - margin * 2
        var y = box.y + margin
        fun label(key: String) {
            drawFitted(g, Component.translatable("text.cobblemonminigames.blackjack.panel.$key"), x, y, w, 0xFFB8A8C0.toInt())
            y += font.lineHeight + 1
        }
        fun coinValue(amount: Int) {
            val text = amount.toString()
            g.drawString(font, text, x, y, 0xFFF8F0D8.toInt(), true)
            ArcadeTheme.drawCurrencyIcon(g, x + font.width(text) + 2, y - 2, ArcadeTheme.CurrencyIconSize.MINI)
            y += font.lineHeight + 8
        }
        label("min_bet")
        // The minimum bet of 10 is fixed here and matches the 10 used in the message arguments and
        // in requiredCost.
        coinValue(10)
        label("wager")
        coinValue(wager)
        label("turn")
        val turn = when (phase) {
            BlackjackController.PHASE_PLAYER -> "player"
            BlackjackController.PHASE_DEALER -> "dealer"
            BlackjackController.PHASE_RESULT -> "result"
            else -> "betting"
        }
        drawFitted(g, Component.translatable("text.cobblemonminigames.blackjack.panel.turn.$turn"), x, y, w, 0xFFF8F0D8.toInt())
        y += font.lineHeight + 6
        // A one-pixel divider separates the status lines from the result message.
        g.fill(x, y, x + w, y + 1, 0xFFB8A8C0.toInt())
        y += 6
        // Win and blackjack results use green, lose and bust use red, and any other result uses
        // the plain text color.
        val messageColor = when (result) {
            BlackjackController.RESULT_WIN, BlackjackController.RESULT_BLACKJACK -> WIN_COLOR
            BlackjackController.RESULT_LOSE, BlackjackController.RESULT_BUST -> LOSE_COLOR
            else -> 0xFFF8F0D8.toInt()
        }
        g.drawWordWrap(font, messageComponent(), x, y, w, messageColor)
        // The insurance note is pinned to the panel's bottom edge, independent of the running y.
        if (insurance) {
            drawFitted(g, Component.translatable("text.cobblemonminigames.blackjack.insurance"), x, box.y + box.height - margin - font.lineHeight, w, 0xFFF3C220.toInt())
        }
    }

    /**
     * Maps the server's message strings to translation keys; WIN and BLACKJACK pass the payout,
     * BETTING passes the wager, and any unrecognized string falls back to the place-bet prompt.
     */
    private fun messageComponent(): Component = when (message) {
        "WIN" -> Component.translatable("text.cobblemonminigames.blackjack.message.win", payout)
        "BLACKJACK" -> Component.translatable("text.cobblemonminigames.blackjack.message.blackjack", payout)
        "LOSE" -> Component.translatable("text.cobblemonminigames.blackjack.message.lose")
        "BUST" -> Component.translatable("text.cobblemonminigames.blackjack.message.bust")
        "PUSH" -> Component.translatable("text.cobblemonminigames.blackjack.message.push")
        "DEALER" -> Component.translatable("text.cobblemonminigames.blackjack.message.dealer")
        "INSURED" -> Component.translatable("text.cobblemonminigames.blackjack.message.insured")
        "MINIMUM BET" -> Component.translatable("text.cobblemonminigames.blackjack.message.minimum", 10)
        "PLACE BET" -> Component.translatable("text.cobblemonminigames.blackjack.message.place_bet", 10)
        "BETTING" -> Component.translatable("text.cobblemonminigames.blackjack.message.bet", wager)
        "YOUR MOVE" -> Component.translatable("text.cobblemonminigames.blackjack.message.turn")
        else -> Component.translatable("text.cobblemonminigames.blackjack.message.place_bet", 10)
    }

    private fun drawFitted(g: GuiGraphics, text: Component, x: Int, y: Int, width: Int, color: Int) {
        val font = Minecraft.getInstance().font
        val raw = font.width(text)
        // Text that is too wide is scaled down; with width 100 and raw width 125 the scale is 0.8,
        // and the text shifts down by lineHeight*0.1 so it stays centered on its line.
        if (raw <= width) {
            g.drawString(font, text, x, y, color, true)
        } else {
            val scale = width.toFloat() / raw.toFloat()
            // Push and pop keep the scale from leaking into later drawing.
            g.pose().pushPose()
            g.pose().translate(x.toFloat(), y + font.lineHeight * (1f - scale) / 2f, 0f)
            g.pose().scale(scale, scale, 1f)
            g.drawString(font, text, 0, 0, color, true)
            g.pose().popPose()
        }
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Quit is handled in every phase; Escape arrives here because shouldCloseOnEsc returns
        // false.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || KeybindsConfig.matches("blackjack", "quit", keyCode)) {
            send(BlackjackController.ACTION_QUIT)
            return true
        }
        // In the dealer and result phases every other key is consumed without sending anything.
        if (phase != BlackjackController.PHASE_BETTING && phase != BlackjackController.PHASE_PLAYER) return true
        when {
            KeybindsConfig.matches("blackjack", "confirm", keyCode) -> send(BlackjackController.ACTION_CONFIRM)
            KeybindsConfig.matches("blackjack", "up", keyCode) -> send(BlackjackController.ACTION_UP)
            KeybindsConfig.matches("blackjack", "down", keyCode) -> send(BlackjackController.ACTION_DOWN)
            else -> return super.keyPressed(keyCode, scanCode, modifiers)
        }
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only the left button is handled; other buttons fall through to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val x = toLogicalX(mouseX.toInt())
        val y = toLogicalY(mouseY.toInt())
        // The no-coins dialog gets the click first and blocks the table while it handles it.
        if (shouldShowNoCoinsWindow() && noCoinsDialog().mouseClicked(x, y)) {
            return true
        }
        if (phase != BlackjackController.PHASE_BETTING && phase != BlackjackController.PHASE_PLAYER) {
            return super.mouseClicked(mouseX, mouseY, button)
        }
        // Clickable area spans from the cursor column to the right edge of the option buttons.
        if (x !in CURSOR_X until OPTION_X + OPTION_WIDTH || y !in OPTION_Y until OPTION_Y + optionCount() * OPTION_HEIGHT) {
            return super.mouseClicked(mouseX, mouseY, button)
        }
        // For example, y 50 gives (50-34)/16 = 1, the second option.
        val option = (y - OPTION_Y) / OPTION_HEIGHT
        send(BlackjackController.ACTION_SELECT, option)
        return true
    }

    /**
     * Returning false keeps the default Escape handling from closing the screen, so keyPressed can
     * send the quit action.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    override fun isPauseScreen(): Boolean = false

    /**
     * Any close not started by the server tells the server the player quit.
     */
    override fun removed() {
        if (!closingFromServer) send(BlackjackController.ACTION_QUIT)
        super.removed()
    }

    /**
     * PLAY mode shows two options; every other mode counts three, and drawOptions draws nothing in
     * disabled mode.
     */
    private fun optionCount(): Int = if (optionMode == BlackjackController.MODE_PLAY) 2 else 3

    private fun send(action: Int, value: Int = 0) {
        // value stays 0 for every action except SELECT, which carries the option index.
        NetworkManager.sendToServer(BlackjackActionPacket(action, value))
    }

    private fun toLogicalX(screenX: Int): Int = viewport.toLogicalX(screenX)

    private fun toLogicalY(screenY: Int): Int = viewport.toLogicalY(screenY)

    companion object {
        private const val CARD_WIDTH = 32
        private const val CARD_HEIGHT = 64
        private const val OPTION_X = 203
        private const val OPTION_Y = 34
        private const val OPTION_WIDTH = 32
        private const val OPTION_HEIGHT = 16
        private const val CURSOR_X = 141
        private const val CURSOR_Y = 27
        private const val PANEL_PADDING = 6
        private const val WIN_COLOR = 0xFF9CE89C.toInt()
        private const val LOSE_COLOR = 0xFFF08888.toInt()
        private const val NO_COINS_VISIBLE_TICKS = 80

        // Center x positions for up to nine cards; the player's row runs right to left from 144
        // and the dealer's runs left to right from 16.
        private val PLAYER_X = intArrayOf(144, 112, 80, 48, 16, 64, 48, 32, 16)
        private val PLAYER_COMPACT_X = intArrayOf(144, 128, 112, 96, 80, 64, 48, 32, 16)
        private val DEALER_X = intArrayOf(16, 48, 80, 112, 144, 96, 112, 128, 144)
        private val DEALER_COMPACT_X = intArrayOf(16, 32, 48, 64, 80, 96, 112, 128, 144)

        private val NO_COINS_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.blackjack.no_coins.1",
            "text.cobblemonminigames.blackjack.no_coins.2"
        )

        private fun texture(name: String): ResourceLocation =
            SCREEN_SPEC.texture(name)

        private val BACKGROUND = texture("background.png")
        private val CARDS = texture("cards.png")
        private val CARD_BACK = texture("card_back.png")
        private val CURSOR = texture("cursor.png")
        private val POPUP = texture("popup.png")
        private val OPTION_1 = texture("option_1.png")
        private val OPTION_2 = texture("option_2.png")
        private val OPTION_3 = texture("option_3.png")
        private val CREDIT_DIGITS = texture("digits.png")
        private val PLAYER_DIGITS = texture("digits_player.png")
        private val DEALER_DIGITS = texture("digits_dealer.png")
    }

    private fun showNoCoins() {
        // A dialog that is already visible is not restarted; a new showing clears any earlier
        // dismissal.
        if (shouldShowNoCoinsWindow()) return
        noCoinsShownTick = localTick
        noCoinsDismissed = false
    }

    /**
     * The dialog stays up for 80 ticks after it is shown unless it is dismissed first.
     */
    private fun shouldShowNoCoinsWindow(): Boolean = !noCoinsDismissed && localTick - noCoinsShownTick < NO_COINS_VISIBLE_TICKS

    private fun noCoinsDialog(): ArcadeDialog {
        val cost = requiredCost()
        val current = noCoinsDialog
        // The cached dialog is rebuilt only when the cost changes, so its lines always show the
        // current cost; its callback sets the dismissed flag.
        if (current != null && noCoinsDialogCost == cost) return current
        noCoinsDialogCost = cost
        return ArcadeDialog(
            120,
            72,
            160,
            88,
            null,
            emptyList(),
            { noCoinsDismissed = true },
            noCoinsDialogLines(NO_COINS_TEXT_KEYS, cost),
        ).also { noCoinsDialog = it }
    }

    /**
     * Insurance needs half the wager (at least 1), so a wager of 25 needs 12; double needs the
     * wager (at least 10); any other mode needs the minimum bet of 10.
     */
    private fun requiredCost(): Int = when (optionMode) {
        BlackjackController.MODE_INSURANCE -> (wager / 2).coerceAtLeast(1)
        BlackjackController.MODE_DOUBLE -> wager.coerceAtLeast(10)
        else -> 10
    }
}
