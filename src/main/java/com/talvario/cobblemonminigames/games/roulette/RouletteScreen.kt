/*
 * Mirrors a server-run roulette round on the client and turns player input into action packets.
 * applyState copies each RouletteStatePacket into the screen's fields and watches for changes of
 * state or message to start the payout tally, fix the chaser's direction and raise notifications.
 * tick advances localTick, which drives every blink and sprite animation, and it also runs the
 * payout count-up and the rolling-ball loop. render draws in logical content coordinates through
 * the viewport's translate and scale. Clicks and keys go through sendAction, which drops
 * everything except quit while a ball is spinning, unsticking or showing its result.
 */
package com.talvario.cobblemonminigames.games.roulette

import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeNotificationManager
import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_A
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_BET_DOWN
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_BET_UP
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_DOWN
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_LEFT
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_QUIT
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_RIGHT
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_SELECT_TABLE
import com.talvario.cobblemonminigames.games.roulette.RouletteController.ACTION_UP
import com.talvario.cobblemonminigames.games.roulette.RouletteController.BALLS_PER_ROUND
import com.talvario.cobblemonminigames.games.roulette.RouletteController.STATE_RESULT
import com.talvario.cobblemonminigames.games.roulette.RouletteController.STATE_SELECTING
import com.talvario.cobblemonminigames.games.roulette.RouletteController.STATE_SPINNING
import com.talvario.cobblemonminigames.games.roulette.RouletteController.STATE_TABLE_SELECT
import com.talvario.cobblemonminigames.games.roulette.RouletteController.STATE_UNSTICK
import com.talvario.cobblemonminigames.games.roulette.debug.RouletteDebugOverlay
import com.talvario.cobblemonminigames.games.roulette.network.RouletteActionPacket
import com.talvario.cobblemonminigames.games.roulette.network.RouletteStatePacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.cobblemon.mod.common.api.gui.blitk
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.math.Axis
import dev.architectury.networking.NetworkManager
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.lwjgl.glfw.GLFW

@OnlyIn(Dist.CLIENT)
class RouletteScreen : Screen(Component.translatable("text.cobblemonminigames.roulette.title")) {
    /**
     * Balance reported by the server. It is checked against the wager before a confirm or a table
     * pick is sent, and it is the target the payout tally counts up to.
     */
    private var coins = 0L
    /**
     * Current wager. drawTableSelection compares it to leftBet to decide which table card shows
     * keyboard focus.
     */
    private var bet = 1
    /**
     * Wagers of the two tables. They stay 1 and 3 only until the first packet arrives.
     */
    private var leftBet = 1
    private var rightBet = 3
    /**
     * Switches the felt colour, the wager-panel table label and its text colour.
     */
    private var specialMode = false
    /**
     * Local-only flag, never sent to the server. Left or right sets it during table select, and it
     * is cleared each time the state newly becomes table select.
     */
    private var tableKeyboardFocus = false
    /**
     * Makes the right table use the special label and shows the service-day line on the selection
     * panel.
     */
    private var serviceDay = false
    // -1 table select, 0 betting, 1 spinning, 2 result, 3 unstick animation.
    private var state = 0
    /**
     * 1..4 picks a column, 5, 10 or 15 picks a colour row, and 6..19 picks one square (row id plus
     * column id), as isInSelection reads it.
     */
    private var selectionId = 6
    /**
     * Square ids already hit this round. Entries of 0 are skipped when landed balls are drawn.
     */
    private var hitSquares = List(6) { 0 }
    /**
     * Balls used this round. The counter shows BALLS_PER_ROUND minus this value.
     */
    private var ballNum = 0
    /**
     * Wheel rotation in degrees. It is added to every slot, glow and landed-ball angle, so
     * everything on the wheel turns together.
     */
    private var wheelAngle = 0
    /**
     * Ball position in polar form around the wheel centre. 0 degrees points straight up, and the
     * angle grows clockwise on screen because x uses sin and y subtracts cos.
     */
    private var ballAngle = 0
    private var ballDistance = 68
    /**
     * Square the ball landed on. A value of 0 hides the winning cursor.
     */
    private var winningSquare = 0
    private var wonBet = false
    /**
     * Only 3, 4, 6 and 12 have their own multiplier frame. Any other value shows the base frame.
     */
    private var multiplier = 0
    /**
     * Payout of the round. A positive value on entering the result state starts the coin tally.
     */
    private var score = 0
    /**
     * Ticks spent in the spinning and result states. They drive the wheel and grid slide.
     */
    private var spinTicks = 0
    private var resultTicks = 0
    private var ballStuck = false
    /**
     * Chooses the bird chaser path (true) or the falling chaser path (false) for the unstick
     * animation.
     */
    private var useTaillow = false
    private var stuckSlot = 0
    /**
     * Position on the unstick timeline, measured against UNSTICK_FLYIN, UNSTICK_LEAVE and
     * UNSTICK_TOTAL.
     */
    private var unstickTicks = 0
    /**
     * Computed locally once per unstick animation. When true, the bird chaser enters from the left
     * edge.
     */
    private var unstickBallLeft = false
    /**
     * Status text from the server. "QUIT" closes the screen, and a change to one of four known
     * messages raises a notification.
     */
    private var message = "SELECT BET"
    /**
     * Client tick counter. It drives every blink, pulse and sprite frame and also times the
     * no-coins dialog.
     */
    private var localTick = 0
    /**
     * Maps window pixels to logical content coordinates. Both drawing and hit tests go through it.
     */
    private val viewport = SCREEN_SPEC.createViewport()
    /**
     * The overlay's action callback calls NetworkManager directly, so the state filter in
     * sendAction does not apply to it.
     */
    private val debugOverlay = RouletteDebugOverlay(
        { ballNum },
        { action -> NetworkManager.sendToServer(RouletteActionPacket(action)) },
    )

    /**
     * Starting at minus the visible time makes the dialog count as expired at tick 0, because 0 -
     * (-80) = 80 reaches the limit.
     */
    private var noCoinsShownTick = -NO_COINS_VISIBLE_TICKS
    /**
     * Set by the dialog's dismiss callback. showNoCoins clears it again.
     */
    private var noCoinsDismissed = false
    /**
     * Set just before a server-initiated close so that removed() does not send a quit back.
     */
    private var closingFromServer = false
    private var noCoinsDialog: ArcadeDialog? = null

    /**
     * Rolling-ball loop that is currently playing, or null when none is playing.
     */
    private var ballSound: SimpleSoundInstance? = null
    private var bgm: SimpleSoundInstance? = null

    // Coin-tally counter. [displayCoins] is what the credit display shows; during a
    // payout it ticks up from the balance before the win to the real balance after.
    private var displayCoins = 0L
    /**
     * True while the credit display is still counting up. resultLocked also blocks input while
     * this is true.
     */
    private var payoutCounting = false
    /**
     * Coins added to displayCoins on each tick of the tally.
     */
    private var payoutStep = 1

    /**
     * init runs when the screen opens and again on every resize, so any background music instance
     * is stopped and forgotten here.
     */
    override fun init() {
        super.init()
        bgm?.let { minecraft?.soundManager?.stop(it) }
        bgm = null
    }

    /**
     * Called for each state packet. The old message and state are kept before the fields are
     * overwritten, because every transition check below compares old and new values.
     */
    fun applyState(packet: RouletteStatePacket) {
        // Server-side close: leave the screen without echoing a quit action back.
        if (packet.message == "QUIT") {
            // The flag must be set before setScreen(null), because leaving the screen calls
            // removed(), and removed() reads this flag.
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }
        val previousMessage = message
        val previousState = state
        coins = packet.coins
        bet = packet.bet
        leftBet = packet.leftBet
        rightBet = packet.rightBet
        specialMode = packet.specialMode
        serviceDay = packet.serviceDay
        state = packet.state
        // Focus is reset only when table select is newly entered, so repeated packets in the same
        // state keep the keyboard highlight.
        if (state == STATE_TABLE_SELECT && previousState != state) {
            tableKeyboardFocus = false
        }
        selectionId = packet.selectionId
        hitSquares = packet.hitSquares
        ballNum = packet.ballNum
        wheelAngle = packet.wheelAngle
        ballAngle = packet.ballAngle
        ballDistance = packet.ballDistance
        winningSquare = packet.winningSquare
        wonBet = packet.wonBet
        multiplier = packet.multiplier
        score = packet.score
        spinTicks = packet.spinTicks
        resultTicks = packet.resultTicks
        ballStuck = packet.ballStuck
        useTaillow = packet.useTaillow
        stuckSlot = packet.stuckSlot
        unstickTicks = packet.unstickTicks
        message = packet.message
        // Tally a payout the first tick the result screen shows it: the credit display
        // counts up from the balance before the win to the real total.
        if (state == STATE_RESULT && previousState != STATE_RESULT && score > 0) {
            payoutCounting = true
            // The count starts from the pre-win balance. For example, coins 120 and score 50 give
            // a start of 70. The clamp keeps it at 0 if score exceeds coins.
            displayCoins = (coins - score).coerceAtLeast(0)
            // Ceiling division makes the tally finish within about 25 ticks. Score 50 gives
            // (50+24)/25 = 2 coins per tick. Score 7 gives 1 coin per tick, so it ends after 7
            // ticks.
            payoutStep = ((score + PAYOUT_TALLY_TICKS - 1) / PAYOUT_TALLY_TICKS).coerceAtLeast(1)
        } else if (state != STATE_RESULT) {
            // Leaving the result state ends any tally and snaps the display to the real balance.
            payoutCounting = false
            displayCoins = coins
        } else if (!payoutCounting) {
            // Result packets that arrive mid-tally leave displayCoins alone. Once the tally is
            // done, the display follows the balance directly.
            displayCoins = coins
        }
        // Fixes the chaser's travel direction the first tick the unstick animation is on screen.
        if (state == STATE_UNSTICK && previousState != STATE_UNSTICK) {
            // Normalises negative or large angles. For example, -90 becomes 270 and 450 becomes
            // 90.
            val norm = floorMod(ballAngle, 360)
            // Angles 181..359 put the ball on the left half of the wheel (sin is negative there).
            // Exactly 180 counts as the right side.
            unstickBallLeft = norm in 181..359
        }
        // The notification fires only when the message changes, so re-sent packets with the same
        // text do not repeat it.
        val notificationKey = notificationKeyFor(message)
        if (notificationKey != null && message != previousMessage) {
            ArcadeNotificationManager.addMessage(Component.translatable(notificationKey))
        }
    }

    /**
     * Maps the four exact server messages to translation keys. Any other text gives null and no
     * notification.
     */
    private fun notificationKeyFor(message: String): String? = when (message) {
        "JACKPOT" -> "text.cobblemonminigames.roulette.message.jackpot"
        "HIT" -> "text.cobblemonminigames.roulette.message.hit"
        "MISS" -> "text.cobblemonminigames.roulette.message.miss"
        "BOARD CLEARED" -> "text.cobblemonminigames.roulette.message.board_cleared"
        else -> null
    }

    /**
     * Runs once per client tick. Each tally step plays a tick sound and adds payoutStep, clamping
     * at coins so the last step never overshoots (70, 72, ..., 120).
     */
    override fun tick() {
        localTick++
        updateBallSound()
        if (payoutCounting) {
            displayCoins += payoutStep
            ArcadeSoundClient.playUi(ModSounds.SLOT_PAYOUT_TICK.get())
            if (displayCoins >= coins) {
                displayCoins = coins
                payoutCounting = false
            }
        }
    }

    /**
     * Keeps the loop going only while spinning. A new instance is started when none exists or when
     * the sound manager no longer reports the old one active. In any other state, the loop is
     * stopped and dropped.
     */
    private fun updateBallSound() {
        val soundManager = minecraft?.soundManager ?: return
        val shouldPlay = state == STATE_SPINNING
        val current = ballSound
        if (shouldPlay) {
            if (current == null || !soundManager.isActive(current)) {
                val sound = ArcadeSoundClient.loopEffect(ModSounds.ROULETTE_BALL_ROLL.get(), BALL_VOLUME)
                ballSound = sound
                soundManager.play(sound)
            }
        } else if (current != null) {
            soundManager.stop(current)
            ballSound = null
        }
    }

    /**
     * Refreshes the viewport for the current window size and returns its scale. The origin fields
     * read afterwards come from the same update.
     */
    private fun computeScale(): Float {
        SCREEN_SPEC.updateViewport(viewport, width, height)
        return viewport.scale
    }

    /**
     * Draw order matters here. The table panel is drawn last inside the scaled pose so that it
     * covers the grid. The debug overlay and notifications are drawn in raw screen space. The
     * dialog gets its own scaled pose on top of everything else.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title)

        val scale = computeScale()
        val originX = viewport.originX
        val originY = viewport.originY

        // Clips drawing to the scaled content rectangle, so the grid sliding out to the right is
        // cut off at the window edge.
        graphics.enableScissor(
            viewport.originX,
            viewport.originY,
            (viewport.originX + SCREEN_SPEC.contentWidth * scale).roundToInt(),
            (viewport.originY + SCREEN_SPEC.contentHeight * scale).roundToInt(),
        )

        graphics.pose().pushPose()
        graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0f)
        graphics.pose().scale(scale, scale, 1f)

        drawTable(graphics)
        drawWheel(graphics)
        drawGrid(graphics)
        drawBalls(graphics)
        // Mouse coordinates are converted to logical space so that hover tests match the card
        // rectangles.
        drawTableSelection(graphics, toLogicalX(mouseX), toLogicalY(mouseY))
        graphics.pose().popPose()

        graphics.disableScissor()
        debugOverlay.render(graphics, font, viewport)
        ArcadeNotificationManager.render(graphics, width, partialTick)
        val dialog = if (shouldShowNoCoinsWindow()) noCoinsDialog else null
        if (dialog != null) {
            graphics.pose().pushPose()
            graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0f)
            graphics.pose().scale(scale, scale, 1f)
            dialog.render(graphics, toLogicalX(mouseX), toLogicalY(mouseY), partialTick)
            graphics.pose().popPose()
        }
    }

    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Intentionally empty: render() draws the window itself.
    }

    /**
     * Only the left button is handled here. The no-coins dialog gets the first chance at a click,
     * then the table cards, then the debug overlay.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)

        val lx = toLogicalX(mouseX.toInt())
        val ly = toLogicalY(mouseY.toInt())

        if (shouldShowNoCoinsWindow()) {
            if (noCoinsDialog?.mouseClicked(lx, ly) == true) return true
        }
        if (state == STATE_TABLE_SELECT) {
            val tableIndex = clickedTableIndex(lx, ly)
            if (tableIndex != null) {
                // Table 0 is the left card, and any other index uses the right wager. A click
                // without enough coins opens the dialog instead of sending anything. Either way
                // the click is consumed.
                val wager = if (tableIndex == 0) leftBet else rightBet
                if (coins < wager) showNoCoins(wager) else sendAction(ACTION_SELECT_TABLE, tableIndex)
                return true
            }
        }
        // Debug overlay gets the remaining clicks.
        if (debugOverlay.mouseClicked(mouseX.toInt(), mouseY.toInt(), viewport)) return true
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Branches are tested in order, so a key bound to several actions triggers only the first
     * match. A matched key is consumed even when resultLocked makes it do nothing.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val game = "roulette"
        when {
            // Escape always sends quit because shouldCloseOnEsc is false. sendAction lets quit
            // through in every state.
            keyCode == GLFW.GLFW_KEY_ESCAPE || KeybindsConfig.matches(game, "quit", keyCode) -> {
                sendAction(ACTION_QUIT)
                return true
            }
            KeybindsConfig.matches(game, "confirm", keyCode) -> {
                attemptPrimaryAction()
                return true
            }
            KeybindsConfig.matches(game, "up", keyCode) -> {
                if (!resultLocked()) sendAction(ACTION_UP)
                return true
            }
            KeybindsConfig.matches(game, "down", keyCode) -> {
                if (!resultLocked()) sendAction(ACTION_DOWN)
                return true
            }
            KeybindsConfig.matches(game, "left", keyCode) -> {
                if (!resultLocked()) {
                    // Focus is set before the move is sent, so the highlight appears for a
                    // keyboard user as soon as the next packet changes the bet.
                    focusTableWithKeyboard()
                    sendAction(ACTION_LEFT)
                }
                return true
            }
            KeybindsConfig.matches(game, "right", keyCode) -> {
                if (!resultLocked()) {
                    focusTableWithKeyboard()
                    sendAction(ACTION_RIGHT)
                }
                return true
            }
            KeybindsConfig.matches(game, "bet_up", keyCode) -> {
                if (!resultLocked()) sendAction(ACTION_BET_UP)
                return true
            }
            KeybindsConfig.matches(game, "bet_down", keyCode) -> {
                if (!resultLocked()) sendAction(ACTION_BET_DOWN)
                return true
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * In table select and betting, the check uses the current bet rather than either table's
     * wager, and a shortfall opens the dialog instead of sending confirm.
     */
    private fun attemptPrimaryAction() {
        if (resultLocked()) return
        if ((state == STATE_TABLE_SELECT || state == STATE_SELECTING) && coins < bet) {
            showNoCoins()
        } else {
            sendAction(ACTION_A)
        }
    }

    private fun focusTableWithKeyboard() {
        if (state == STATE_TABLE_SELECT) tableKeyboardFocus = true
    }

    /**
     * Does nothing while the dialog is already showing, so repeated attempts do not restart its
     * timer. The dialog then stays for NO_COINS_VISIBLE_TICKS unless it is dismissed. The default
     * wager is the current bet.
     */
    private fun showNoCoins(wager: Int = bet) {
        if (shouldShowNoCoinsWindow()) return
        val bodyLines = noCoinsDialogLines(NO_COINS_TEXT_KEYS, wager)
        noCoinsDialog = ArcadeDialog(
            120,
            80,
            160,
            88,
            null,
            emptyList(),
            { noCoinsDismissed = true },
            bodyLines,
        )
        noCoinsShownTick = localTick
        noCoinsDismissed = false
    }

    /**
     * Escape is handled in keyPressed by sending quit, so the base class's own close on Escape is
     * turned off.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    override fun isPauseScreen(): Boolean = false

    /**
     * Both sounds are stopped before leaving. Quit is sent only for player-initiated closes, and
     * sendAction lets it through whatever the state.
     */
    override fun removed() {
        ballSound?.let { minecraft?.soundManager?.stop(it) }
        ballSound = null
        bgm?.let { minecraft?.soundManager?.stop(it) }
        bgm = null
        // Tell the server the player left, unless the server closed the screen itself.
        if (!closingFromServer) {
            sendAction(ACTION_QUIT)
        }
        super.removed()
    }

    /**
     * Fills the whole logical content area. Green is used in special mode and red otherwise.
     */
    private fun drawTable(graphics: GuiGraphics) {
        graphics.fill(
            0,
            0,
            SCREEN_SPEC.contentWidth,
            SCREEN_SPEC.contentHeight,
            if (specialMode) TABLE_BACKGROUND_GREEN else TABLE_BACKGROUND_RED,
        )
    }

    /**
     * Layers in order: rotated wheel art, segment glows, rotated centre cap, slot icons, landed
     * balls, then the moving ball and the chaser. The wheel texture is drawn offset by the pivot
     * so that its point (116, 84) sits on the wheel centre.
     */
    private fun drawWheel(graphics: GuiGraphics) {
        val wheelCenterX = wheelCenterX()
        graphics.pose().pushPose()
        graphics.pose().translate(wheelCenterX.toFloat(), WHEEL_CENTER_Y.toFloat(), 0f)
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(wheelAngle.toFloat()))
        graphics.blit(
            WHEEL_TEXTURE,
            -WHEEL_PIVOT_X,
            -WHEEL_PIVOT_Y,
            0f,
            0f,
            256,
            256,
            256,
            256,
        )
        graphics.pose().popPose()

        drawWheelHighlights(graphics, wheelCenterX)

        graphics.pose().pushPose()
        graphics.pose().translate(wheelCenterX.toFloat(), WHEEL_CENTER_Y.toFloat(), 0f)
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(wheelAngle.toFloat()))
        graphics.blit(CENTER_TEXTURE, -32, -32, 0f, 0f, 64, 64, 64, 64)
        graphics.pose().popPose()

        drawWheelSlots(graphics, wheelCenterX)
        drawLandedBalls(graphics, wheelCenterX)

        if (state == STATE_SPINNING || state == STATE_UNSTICK) {
            drawBall(graphics, ballAngle, ballDistance, wheelCenterX)
        }
        if (state == STATE_UNSTICK) {
            drawUnstickMon(graphics, wheelCenterX)
        }
    }

    /** Wheel icons for squares not yet hit; the selection's icons blink as silhouettes. */
    private fun drawWheelSlots(graphics: GuiGraphics, wheelCenterX: Int) {
        val iconSlots = wheelHighlight().first
        // Icons alternate between silhouette and normal every 11 ticks.
        val iconBlinking = (localTick / ICON_BLINK_TICKS) % 2 == 0
        val radius = 40.0
        for (index in SLOT_IDS.indices) {
            val square = SLOT_IDS[index]
            // Squares already hit lose their icon. A landed ball is drawn near the slot instead.
            if (square in hitSquares) continue
            val displayed = index * 30 + 15 + wheelAngle
            val radians = Math.toRadians(displayed.toDouble())
            val drawX = wheelCenterX + (sin(radians) * radius).roundToInt() - 8
            val drawY = WHEEL_CENTER_Y - (cos(radians) * radius).roundToInt() - 8
            val row = rowOf(square)
            val col = colOf(square)
            if (index in iconSlots && iconBlinking) {
                drawIconSilhouette(graphics, col, drawX, drawY, row)
            } else {
                drawIcon(graphics, col, drawX, drawY, row)
            }
        }
    }

    /**
     * Landed balls sit on an inner radius of 30 at index*30+14 degrees. They use the sheet row at
     * v=48, which is frame 3, the same still frame shown when not spinning.
     */
    private fun drawLandedBalls(graphics: GuiGraphics, wheelCenterX: Int) {
        val radius = 30.0
        for (hitSquare in hitSquares) {
            if (hitSquare == 0) continue
            val slotIndex = SLOT_IDS.indexOf(hitSquare)
            // Ids that are not on the wheel, such as row or column ids, are skipped.
            if (slotIndex < 0) continue
            val radians = Math.toRadians((slotIndex * 30 + 14 + wheelAngle).toDouble())
            val drawX = wheelCenterX + (sin(radians) * radius).roundToInt()
            val drawY = WHEEL_CENTER_Y - (cos(radians) * radius).roundToInt()
            graphics.blit(BALL_TEXTURE, drawX - 8, drawY - 8, 0f, 48f, 16, 16, 16, 128)
        }
    }

    /** Wheel slots to highlight for the current selection: blinking icons first, glowing segments second. */
    private fun wheelHighlight(): Pair<Set<Int>, Set<Int>> {
        val icons = LinkedHashSet<Int>()
        val colors = LinkedHashSet<Int>()
        when (selectionId) {
            in 1..4 -> {
                val unhit = COLOR_ROWS.map { it + selectionId }.filterNot { it in hitSquares }
                unhit.forEach { slotOfSquare(it)?.let(icons::add) }
                if (unhit.size == 1) slotOfSquare(unhit[0])?.let(colors::add)
            }
            5, 10, 15 -> {
                val unhit = POKE_COLUMNS.map { selectionId + it }.filterNot { it in hitSquares }
                unhit.forEach { slotOfSquare(it)?.let(colors::add) }
            }
            else -> {
                if (selectionId !in hitSquares) {
                    slotOfSquare(selectionId)?.let { icons.add(it); colors.add(it) }
                }
            }
        }
        return icons to colors
    }

    /**
     * Returns null for any id not in SLOT_IDS, such as 0, column ids or row ids.
     */
    private fun slotOfSquare(square: Int): Int? = SLOT_IDS.indexOf(square).takeIf { it >= 0 }

    /**
     * The glow texture depends on index%3. In SLOT_IDS that is row 5 (orange) at 0, row 10 (green)
     * at 1 and row 15 (purple) at 2. Slots 0-2 share 0 degrees, slots 3-5 share 90, and so on,
     * before wheelAngle is added.
     */
    private fun drawWheelHighlights(graphics: GuiGraphics, wheelCenterX: Int) {
        val (_, colorSlots) = wheelHighlight()
        if (colorSlots.isNotEmpty()) {
            // Pulses between 0 and 0.55 alpha. At the zero point, blitWheelGlow skips the draw.
            val alpha = segmentPulse() * SEGMENT_GLOW_MAX_ALPHA
            colorSlots.forEach { index ->
                val texture = when (index % 3) {
                    1 -> SEGMENT_GLOW_GREEN
                    2 -> SEGMENT_GLOW_PURPLE
                    else -> SEGMENT_GLOW_ORANGE
                }
                blitWheelGlow(
                    graphics,
                    texture,
                    wheelCenterX,
                    (index / 3 * 90 + wheelAngle).toFloat(),
                    1f,
                    1f,
                    1f,
                    alpha,
                )
            }
        }

        // A won round flashes the edge glow on for 5 ticks and off for 5 ticks.
        if (state == STATE_RESULT && wonBet && (localTick / EDGE_BLINK_TICKS) % 2 == 0) {
            blitWheelGlow(
                graphics,
                EDGE_GLOW_TEXTURE,
                wheelCenterX,
                wheelAngle.toFloat(),
                EDGE_FLASH_R,
                EDGE_FLASH_G,
                EDGE_FLASH_B,
                1f,
            )
        }
    }

    /**
     * Uses the same centre and pivot as the wheel art, so a glow texture lines up with the wheel
     * texture at the same rotation. The alpha is clamped to 0..1 before tinting.
     */
    private fun blitWheelGlow(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        wheelCenterX: Int,
        rotationDegrees: Float,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
    ) {
        if (alpha <= 0f) return
        graphics.pose().pushPose()
        graphics.pose().translate(wheelCenterX.toFloat(), WHEEL_CENTER_Y.toFloat(), 0f)
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(rotationDegrees))
        blitk(
            graphics.pose(),
            texture,
            -WHEEL_PIVOT_X,
            -WHEEL_PIVOT_Y,
            256,
            256,
            red = red,
            green = green,
            blue = blue,
            alpha = alpha.coerceIn(0f, 1f),
        )
        graphics.pose().popPose()
    }

    /** Chaser on the regular ball track: flies in, pauses on the ball, then leaves. */
    private fun drawUnstickMon(graphics: GuiGraphics, wheelCenterX: Int) {
        val radians = Math.toRadians(ballAngle.toDouble())
        val ballX = wheelCenterX + (sin(radians) * ballDistance).roundToInt()
        val ballY = WHEEL_CENTER_Y - (cos(radians) * ballDistance).roundToInt()
        val t = unstickTicks
        if (useTaillow) {
            val edge = if (unstickBallLeft) -24 else SCREEN_SPEC.contentWidth + 24
            val chaserX: Int
            val chaserY: Int
            when {
                t < UNSTICK_FLYIN -> {
                    val p = ease(t.toFloat() / UNSTICK_FLYIN)
                    chaserX = lerp(edge, ballX, p)
                    chaserY = lerp(44, ballY - 12, p)
                }
                t < UNSTICK_LEAVE -> {
                    chaserX = ballX
                    chaserY = ballY - 12
                }
                else -> {
                    // Leave progress is linear over 18 ticks. For example, t = 101 gives 9/18 =
                    // 0.5, and the clamp holds 1 past 110.
                    val p = ((t - UNSTICK_LEAVE) / (UNSTICK_TOTAL - UNSTICK_LEAVE).toFloat()).coerceIn(0f, 1f)
                    chaserX = ballX
                    chaserY = lerp(ballY - 12, -48, p)
                }
            }
            // The wing frame toggles every 4 ticks between two 32-px rows.
            val wing = (localTick / 4) % 2
            graphics.blit(TAILLOW_TEXTURE, chaserX - 16, chaserY - 16, 0f, (wing * 32).toFloat(), 32, 32, 32, 64)
        } else {
            val chaserX: Int
            val chaserY: Int
            when {
                t < UNSTICK_FLYIN -> {
                    val p = ease(t.toFloat() / UNSTICK_FLYIN)
                    chaserX = ballX
                    chaserY = lerp(-32, ballY - 14, p)
                }
                t < UNSTICK_LEAVE -> {
                    chaserX = ballX
                    chaserY = ballY - 14
                }
                else -> {
                    val p = ((t - UNSTICK_LEAVE) / (UNSTICK_TOTAL - UNSTICK_LEAVE).toFloat()).coerceIn(0f, 1f)
                    chaserX = lerp(ballX, -48, p)
                    chaserY = ballY - 14
                }
            }
            // Cycles through five 32-px frames, each held for 5 ticks.
            val bop = (localTick / 5) % 5
            graphics.blit(SHROOMISH_TEXTURE, chaserX - 16, chaserY - 16, 0f, (bop * 32).toFloat(), 32, 32, 32, 160)
        }
    }

    /**
     * Raised cosine from 0 to 1. It is 0 at tick 0 and repeats about every 9 ticks (2π/0.7).
     */
    private fun segmentPulse(): Float =
        ((1.0 - cos(localTick * 0.7)) / 2.0).toFloat()

    /**
     * Smoothstep 3p² - 2p³ on a clamped p. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private fun ease(p: Float): Float = p.coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }

    /**
     * Clamped, rounded integer interpolation. For example, lerp(-24, 100, 0.5) = -24 + 62 = 38.
     */
    private fun lerp(from: Int, to: Int, p: Float): Int = from + ((to - from) * p.coerceIn(0f, 1f)).roundToInt()

    /**
     * Converts polar coordinates to screen coordinates with 0 degrees up and 90 degrees right,
     * then centres the 16-px ball. The frame row comes from displayedBallFrame in a sheet 16 wide
     * and 128 tall.
     */
    private fun drawBall(graphics: GuiGraphics, angle: Int, distance: Int, wheelCenterX: Int) {
        val radians = Math.toRadians(angle.toDouble())
        val drawX = wheelCenterX + (sin(radians) * distance).roundToInt()
        val drawY = WHEEL_CENTER_Y - (cos(radians) * distance).roundToInt()
        graphics.blit(
            BALL_TEXTURE,
            drawX - 8,
            drawY - 8,
            0f,
            (displayedBallFrame() * 16).toFloat(),
            16,
            16,
            16,
            128,
        )
    }

    /**
     * The whole grid shifts right by the slide offset and is skipped once fully out of view.
     * Layers in order: base art, blinking selector, column headers, row headers, cell icons with
     * flash alpha, ball marks on hit cells, winning cursor.
     */
    private fun drawGrid(graphics: GuiGraphics) {
        val gridOffset = gridOffsetX()
        if (gridOffset >= GRID_OFFSCREEN_X) return

        graphics.pose().pushPose()
        graphics.pose().translate(gridOffset.toFloat(), 0f, 0f)
        graphics.blit(
            GRID_BASE_TEXTURE,
            GRID_LABEL_X,
            GRID_HEADER_Y,
            0f,
            0f,
            128,
            104,
            128,
            104,
        )
        drawSelectionTilemap(graphics)

        POKE_COLUMNS.forEachIndexed { index, col ->
            drawHeaderIcon(
                graphics,
                col,
                GRID_X + index * CELL - 4,
                GRID_HEADER_Y - 2,
                selectionId == col,
            )
        }
        COLOR_ROWS.forEachIndexed { row, color ->
            drawColorHeader(graphics, color, ROW_HEADER_X, GRID_Y + row * CELL - 4)
        }

        COLOR_ROWS.forEachIndexed { row, color ->
            POKE_COLUMNS.forEachIndexed { col, pokeCol ->
                val square = color + pokeCol
                // For example, square 13 (row 10 at index 1, column 3 at index 2) gives a cell at
                // x = 136 + 48 = 184 and y = 80 + 24 = 104, with the icon inset by 4.
                val cellX = GRID_X + col * CELL
                val cellY = GRID_Y + row * CELL
                val hit = square in hitSquares

                drawGridIcon(
                    graphics,
                    row,
                    col,
                    cellX + 4,
                    cellY + 4,
                    flashAlpha(square),
                )
                if (hit) {
                    graphics.blit(BALL_TEXTURE, cellX + 4, cellY + 4, 0f, 0f, 16, 16, 16, 128)
                }
            }
        }
        drawWinningCursor(graphics)

        graphics.pose().popPose()
    }

    /** Blinking column, row or square selector for the current bet. */
    private fun drawSelectionTilemap(graphics: GuiGraphics) {
        if (state != STATE_SELECTING || (localTick / SELECTION_BLINK_TICKS) % 2 == 1) return

        when (selectionId) {
            in 1..4 -> {
                // Column 1 starts at x 136. The strip runs from the header row down through all
                // three rows.
                val columnX = GRID_X + (selectionId - 1) * CELL
                graphics.blit(SELECTION_COLUMN_TEXTURE, columnX, GRID_HEADER_Y, 0f, 0f, 24, 104, 24, 104)
            }
            5, 10, 15 -> {
                val rowY = GRID_Y + COLOR_ROWS.indexOf(selectionId) * CELL
                graphics.blit(SELECTION_ROW_TEXTURE, GRID_LABEL_X, rowY, 0f, 0f, 128, 24, 128, 24)
            }
            in 6..19 -> {
                // Squares whose row or column is not on the grid return null and draw nothing.
                val bounds = selectionBounds(selectionId) ?: return
                graphics.blit(SELECTION_SQUARE_TEXTURE, bounds.x, bounds.y, 0f, 0f, 24, 24, 24, 24)
            }
        }
    }

    /**
     * The 32-px cursor is placed at the 24-px cell origin, so it overhangs right and down by 8. It
     * blinks every 8 ticks after a win and stays steady after a loss.
     */
    private fun drawWinningCursor(graphics: GuiGraphics) {
        if (state != STATE_RESULT || winningSquare == 0) return
        if ((localTick / 8) % 2 == 1 && wonBet) return

        val bounds = selectionBounds(winningSquare) ?: return
        graphics.blit(CURSOR_TEXTURE, bounds.x, bounds.y, 0f, 0f, 32, 32, 32, 32)
    }

    private fun drawInterfaceSprites(graphics: GuiGraphics) {
        graphics.blit(CREDIT_TEXTURE, 176, 0, 0f, 0f, 64, 32, 64, 32)
        // The display is capped at 9999 because drawCreditDigits draws only four digits.
        drawCreditDigits(graphics, displayCoins.coerceIn(0, 9999).toInt())

        drawWagerStatus(graphics)

        // Each of the three icons stands for two balls. For example, with 3 left, icon 0 is full,
        // icon 1 shows one ball and icon 2 is empty.
        val remain = (BALLS_PER_ROUND - ballNum).coerceIn(0, BALLS_PER_ROUND)
        for (index in 0 until 3) {
            // One counter icon covers two balls: both left, one left, then empty.
            val frame = when {
                remain >= (index + 1) * 2 -> 0
                remain == index * 2 + 1 -> 1
                else -> 2
            }
            graphics.blit(
                BALL_COUNTER_TEXTURE,
                184 + index * 16,
                32,
                0f,
                frame * 8f,
                16,
                8,
                16,
                40,
            )
        }

        // The frame index is a 16-px row in the 32x80 multiplier sheet. Unlisted multipliers use
        // the base frame 0.
        val multiplierFrame = when (multiplier) {
            3 -> 1
            4 -> 2
            6 -> 3
            12 -> 4
            else -> 0
        }
        // The multiplier window uses the grid's offset, so it slides out with the grid.
        val gridOffset = gridOffsetX()
        if (gridOffset < GRID_OFFSCREEN_X) {
            graphics.pose().pushPose()
            graphics.pose().translate(gridOffset.toFloat(), 0f, 0f)
            graphics.blit(
                MULTIPLIER_TEXTURE,
                104,
                60,
                0f,
                multiplierFrame * 16f,
                32,
                16,
                32,
                80,
            )
            graphics.pose().popPose()
        }
    }

    /** Current wager plus the selected table's name. */
    private fun drawWagerStatus(graphics: GuiGraphics) {
        val x = 8
        val y = 8
        val w = 72
        val h = 24
        graphics.fill(x, y, x + w, y + h, 0xAA1B1B26.toInt())
        // Bottom accent: two dark pixel rows.
        graphics.fill(x, y + h - 2, x + w, y + h, 0xAA000000.toInt())
        val innerW = w - 12
        val wagerText = Component.translatable("text.cobblemonminigames.roulette.wager", bet)
        val tableText = Component.translatable(tableLabelKey())
        drawFittedText(graphics, wagerText, x + 6, y + 4, innerW, -1)
        drawFittedText(
            graphics,
            tableText,
            x + 6,
            y + 14,
            innerW,
            if (specialMode) 0xFFB8F28B.toInt() else 0xFFFFA0B8.toInt(),
        )
    }

    /** "Choose a Table" panel, drawn over the grid; hidden mid-round. */
    private fun drawTableSelection(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (state != STATE_TABLE_SELECT) return
        RenderSystem.enableBlend()
        graphics.blit(
            TABLE_PANEL_TEXTURE,
            TABLE_PANEL_X,
            TABLE_PANEL_Y,
            0f,
            0f,
            TABLE_PANEL_WIDTH,
            TABLE_PANEL_HEIGHT,
            TABLE_PANEL_WIDTH,
            TABLE_PANEL_HEIGHT,
        )
        drawCenteredText(
            graphics,
            Component.translatable("text.cobblemonminigames.roulette.table_select.title"),
            TABLE_PANEL_X + 22,
            TABLE_PANEL_Y + 13,
            TABLE_PANEL_WIDTH - 44,
            0xFFF8DC88.toInt(),
        )
        drawCenteredText(
            graphics,
            Component.translatable("text.cobblemonminigames.roulette.table_select.hint"),
            TABLE_PANEL_X + 10,
            TABLE_PANEL_Y + 29,
            TABLE_PANEL_WIDTH - 20,
            0xFFE8F0D8.toInt(),
        )
        if (serviceDay) {
            drawCenteredText(
                graphics,
                Component.translatable("text.cobblemonminigames.roulette.service_day"),
                TABLE_PANEL_X + 10,
                TABLE_PANEL_Y + 40,
                TABLE_PANEL_WIDTH - 20,
                0xFFF3C220.toInt(),
            )
        }
        val (leftCard, rightCard) = tableCardRects()
        // Focus goes to the left card when bet equals leftBet and to the right card otherwise. If
        // both tables have the same wager, only the left card can show focus.
        drawTableButton(graphics, leftCard, rightTable = false, focused = tableKeyboardFocus && bet == leftBet, hovered = leftCard.contains(mouseX, mouseY), wager = leftBet)
        drawTableButton(graphics, rightCard, rightTable = true, focused = tableKeyboardFocus && bet != leftBet, hovered = rightCard.contains(mouseX, mouseY), wager = rightBet)
        RenderSystem.disableBlend()
    }

    /**
     * Frame rows in the button sheet are 0 normal, 1 hovered and 2 focused. Hover wins when both
     * apply.
     */
    private fun drawTableButton(
        graphics: GuiGraphics,
        rect: Rect,
        rightTable: Boolean,
        focused: Boolean,
        hovered: Boolean,
        wager: Int,
    ) {
        val frame = when {
            hovered -> 1
            focused -> 2
            else -> 0
        }
        graphics.blit(
            if (rightTable) TABLE_BUTTON_GREEN_TEXTURE else TABLE_BUTTON_RED_TEXTURE,
            rect.x,
            rect.y,
            0f,
            (frame * TABLE_BUTTON_HEIGHT).toFloat(),
            rect.w,
            rect.h,
            TABLE_BUTTON_WIDTH,
            TABLE_BUTTON_HEIGHT * 3,
        )
        val label = Component.translatable(
            if (rightTable) rightTableLabelKey() else "text.cobblemonminigames.roulette.table.left",
        )
        drawCenteredText(graphics, label, rect.x + 6, rect.y + 8, rect.w - 12, -1)

        // Wager amount with the currency icon right after the number.
        val amount = wager.toString()
        val iconSize = ArcadeTheme.CurrencyIconSize.MINI
        // The number plus a 2-px gap plus the icon are centred as one unit within the card.
        val totalWidth = font.width(amount) + 2 + iconSize.width
        val startX = rect.x + (rect.w - totalWidth) / 2
        graphics.drawString(font, amount, startX, rect.y + 25, -1, true)
        ArcadeTheme.drawCurrencyIcon(
            graphics,
            startX + font.width(amount) + 2,
            rect.y + 23,
            iconSize,
        )
    }

    /**
     * Text that fits is centred. Wider text is scaled to fit but never below 0.5. For example,
     * width 300 in 100 px gives a scaled width of 150 and an offset of -25, so it spills equally
     * on both sides.
     */
    private fun drawCenteredText(graphics: GuiGraphics, text: Component, x: Int, y: Int, maxWidth: Int, color: Int) {
        val ordered = text.visualOrderText
        val width = font.width(ordered)
        if (width <= maxWidth) {
            graphics.drawString(font, ordered, x + (maxWidth - width) / 2, y, color, false)
            return
        }
        val scale = (maxWidth.toFloat() / width.toFloat()).coerceAtLeast(MIN_TEXT_SCALE)
        graphics.pose().pushPose()
        val scaledWidth = width * scale
        graphics.pose().translate(x + (maxWidth - scaledWidth) / 2f, y.toFloat(), 0f)
        graphics.pose().scale(scale, scale, 1f)
        graphics.drawString(font, ordered, 0, 0, color, false)
        graphics.pose().popPose()
    }

    /**
     * Left-aligned counterpart of drawCenteredText, with the same 0.5 scale floor.
     */
    private fun drawFittedText(graphics: GuiGraphics, text: Component, x: Int, y: Int, maxWidth: Int, color: Int) {
        val ordered = text.visualOrderText
        val width = font.width(ordered)
        if (width <= maxWidth) {
            graphics.drawString(font, ordered, x, y, color, false)
            return
        }
        val scale = (maxWidth.toFloat() / width.toFloat()).coerceAtLeast(MIN_TEXT_SCALE)
        graphics.pose().pushPose()
        graphics.pose().translate(x.toFloat(), y.toFloat(), 0f)
        graphics.pose().scale(scale, scale, 1f)
        graphics.drawString(font, ordered, 0, 0, color, false)
        graphics.pose().popPose()
    }

    private fun drawBalls(graphics: GuiGraphics) {
        drawInterfaceSprites(graphics)
    }

    /**
     * Draws four digit places from thousands down. Leading zeros are suppressed, but the last
     * place is always drawn. For example, 305 draws 3, 0, 5 in places 2 to 4, and 0 draws a single
     * 0. Each digit is a 16-px row in the numbers sheet.
     */
    private fun drawCreditDigits(graphics: GuiGraphics, value: Int) {
        var remaining = value
        var place = 1000
        var draw = false
        for (x in 0 until 4) {
            val digit = remaining / place
            if (digit > 0 || draw || x == 3) {
                graphics.blit(
                    NUMBERS_TEXTURE,
                    192 + x * 8,
                    16,
                    0f,
                    (digit * 16).toFloat(),
                    8,
                    16,
                    8,
                    160,
                )
                draw = true
            }
            remaining %= place
            place /= 10
        }
    }

    /**
     * Column 1, and any id outside 2..4, falls back to the wynaut sheets.
     */
    private fun iconTexture(col: Int): ResourceLocation = when (col) {
        2 -> AZURILL_TEXTURE
        3 -> SKITTY_TEXTURE
        4 -> MAKUHITA_TEXTURE
        else -> WYNAUT_TEXTURE
    }

    private fun silhouetteTexture(col: Int): ResourceLocation = when (col) {
        2 -> AZURILL_SILHOUETTE
        3 -> SKITTY_SILHOUETTE
        4 -> MAKUHITA_SILHOUETTE
        else -> WYNAUT_SILHOUETTE
    }

    /**
     * rowFrame picks the colour variant: row 5 uses frame 0, row 10 frame 2 and row 15 frame 4, in
     * a 16x96 sheet.
     */
    private fun drawIcon(graphics: GuiGraphics, col: Int, x: Int, y: Int, row: Int) {
        graphics.blit(
            iconTexture(col),
            x,
            y,
            0f,
            (rowFrame(row) * 16).toFloat(),
            16,
            16,
            16,
            96,
        )
    }

    /** Wheel icon silhouette tinted with its colour row's flash colour. */
    private fun drawIconSilhouette(graphics: GuiGraphics, col: Int, x: Int, y: Int, row: Int) {
        val flash = wheelIconTint(row)
        blitk(
            graphics.pose(),
            silhouetteTexture(col),
            x,
            y,
            16,
            16,
            vOffset = rowFrame(row) * 16,
            textureWidth = 16,
            textureHeight = 96,
            red = (flash shr 16 and 0xFF) / 255f,
            green = (flash shr 8 and 0xFF) / 255f,
            blue = (flash and 0xFF) / 255f,
        )
    }

    /**
     * The frame comes from the column index 0..3, one 16-px row per column in a 64-px-tall sheet.
     * The alpha comes from flashAlpha.
     */
    private fun drawGridIcon(graphics: GuiGraphics, row: Int, col: Int, x: Int, y: Int, alpha: Float) {
        blitk(
            graphics.pose(),
            GRID_ICONS_TEXTURE,
            x,
            y,
            16,
            16,
            vOffset = col * 16,
            textureWidth = 16,
            textureHeight = 64,
            alpha = alpha,
        )
    }

    /**
     * Rows 0-7 are the four column headers, each as a normal then a selected frame. For example,
     * column 3 selected uses ((3-1)*2+1)*32 = 160.
     */
    private fun drawHeaderIcon(graphics: GuiGraphics, col: Int, x: Int, y: Int, selected: Boolean) {
        val v = ((col - 1) * 2 + if (selected) 1 else 0) * 32
        graphics.blit(
            HEADERS_TEXTURE,
            x,
            y,
            0f,
            v.toFloat(),
            32,
            32,
            32,
            352,
        )
    }

    /**
     * Colour rows use sheet rows 8 to 10. An unknown colour falls back to row 8.
     */
    private fun drawColorHeader(graphics: GuiGraphics, color: Int, x: Int, y: Int) {
        val row = COLOR_ROWS.indexOf(color).coerceAtLeast(0)
        graphics.blit(
            HEADERS_TEXTURE,
            x,
            y,
            0f,
            ((8 + row) * 32).toFloat(),
            32,
            32,
            32,
            352,
        )
    }

    /**
     * Squares in the selection, and the winning square during the result, alternate between full
     * and 0.45 alpha every 10 ticks. All other squares stay opaque.
     */
    private fun flashAlpha(square: Int): Float {
        val highlighted = isInSelection(square, selectionId) ||
            (state == STATE_RESULT && square == winningSquare)
        if (!highlighted) return 1f

        return if ((localTick / 10) % 2 == 0) 1f else 0.45f
    }

    private fun wheelIconTint(row: Int): Int = when (row) {
        10 -> WHEEL_ICON_FLASH_GREEN
        15 -> WHEEL_ICON_FLASH_PURPLE
        else -> WHEEL_ICON_FLASH_ORANGE
    }

    /**
     * The wheel centre and the grid offset share one progress value. At 0.5, the centre is at 86
     * and the grid is shifted 64 px.
     */
    private fun wheelCenterX(): Int =
        WHEEL_LEFT_CENTER_X + (WHEEL_CENTER_TRAVEL * wheelFocusProgress()).roundToInt()

    private fun gridOffsetX(): Int =
        (GRID_OFFSCREEN_X * wheelFocusProgress()).roundToInt()

    /**
     * The value ramps to 1 over 32 ticks of spinning and back to 0 over the first 32 result ticks.
     * It stays at 1 while unsticking and at 0 otherwise. For example, spinTicks 8 gives 0.25.
     */
    private fun wheelFocusProgress(): Float = when (state) {
        STATE_SELECTING -> 0f
        STATE_SPINNING -> (spinTicks.toFloat() / SLIDE_TICKS).coerceIn(0f, 1f)
        STATE_RESULT -> if (resultTicks < SLIDE_TICKS) {
            1f - (resultTicks.toFloat() / SLIDE_TICKS).coerceIn(0f, 1f)
        } else {
            0f
        }
        STATE_UNSTICK -> 1f
        else -> 0f
    }

    /**
     * While spinning, the ball cycles through frames 0, 1, 2, 1, each held for 5 ticks. Otherwise
     * it shows still frame 3.
     */
    private fun displayedBallFrame(): Int =
        if (state == STATE_SPINNING) {
            BALL_ROLL_FRAMES[(localTick / 5) % BALL_ROLL_FRAMES.size]
        } else {
            3
        }

    /**
     * The dialog stays visible until it is dismissed or until 80 ticks have passed since
     * showNoCoins.
     */
    private fun shouldShowNoCoinsWindow(): Boolean =
        !noCoinsDismissed && !noCoinsExpired()

    private fun noCoinsExpired(): Boolean =
        localTick - noCoinsShownTick >= NO_COINS_VISIBLE_TICKS

    private fun toLogicalX(mouseX: Int): Int = viewport.toLogicalX(mouseX)

    private fun toLogicalY(mouseY: Int): Int = viewport.toLogicalY(mouseY)

    /**
     * Action ids: 0 confirm, 1 quit, 2-5 up/down/left/right, 6/7 bet up/down, 8 pick table.
     * Ignored while the ball spins, unsticks or the result shows, except quit.
     */
    private fun sendAction(action: Int, value: Int = 0) {
        // The value defaults to 0. In the shown code, only the table pick passes one (the table
        // index).
        if (state == STATE_SPINNING ||
            state == STATE_UNSTICK ||
            state == STATE_RESULT
        ) {
            if (action != ACTION_QUIT) return
        }
        NetworkManager.sendToServer(RouletteActionPacket(action, value))
    }

    /** True while the result shows or the payout tally is still counting up. */
    private fun resultLocked(): Boolean = state == STATE_RESULT || payoutCounting

    /**
     * Label for the active table in the wager panel. The special label needs both flags;
     * specialMode alone gives the right-table label.
     */
    private fun tableLabelKey(): String = when {
        serviceDay && specialMode -> "text.cobblemonminigames.roulette.table.special"
        specialMode -> "text.cobblemonminigames.roulette.table.right"
        else -> "text.cobblemonminigames.roulette.table.left"
    }

    private fun rightTableLabelKey(): String =
        if (serviceDay) {
            "text.cobblemonminigames.roulette.table.special"
        } else {
            "text.cobblemonminigames.roulette.table.right"
        }

    /**
     * The cards do not overlap because of the gap, so at most one of them matches.
     */
    private fun clickedTableIndex(logicalX: Int, logicalY: Int): Int? {
        val (left, right) = tableCardRects()
        return when {
            left.contains(logicalX, logicalY) -> 0
            right.contains(logicalX, logicalY) -> 1
            else -> null
        }
    }

    /**
     * Both cards are 76x48 at y 76. The pair is 160 wide, so the left card starts at 32 +
     * (176-160)/2 = 40 and the right card at 124.
     */
    private fun tableCardRects(): Pair<Rect, Rect> {
        val gap = 8
        val pairWidth = TABLE_BUTTON_WIDTH * 2 + gap
        val left = TABLE_PANEL_X + (TABLE_PANEL_WIDTH - pairWidth) / 2
        val top = 76
        return Rect(left, top, TABLE_BUTTON_WIDTH, TABLE_BUTTON_HEIGHT) to
            Rect(left + TABLE_BUTTON_WIDTH + gap, top, TABLE_BUTTON_WIDTH, TABLE_BUTTON_HEIGHT)
    }

    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        /**
         * Half-open bounds: the right and bottom edges are outside.
         */
        fun contains(px: Int, py: Int): Boolean = px in x until x + w && py in y until y + h
    }

    /** Logical-space rectangle covered by a selection, or null. */
    private fun selectionBounds(selection: Int): Rect? = when (selection) {
        in 1..4 -> Rect(GRID_X + (selection - 1) * CELL, GRID_HEADER_Y, CELL, GRID_BOTTOM - GRID_HEADER_Y)
        // A row rect runs from the label column to the right edge of the content.
        5, 10, 15 -> {
            val y = GRID_Y + COLOR_ROWS.indexOf(selection) * CELL
            Rect(GRID_LABEL_X, y, SCREEN_SPEC.contentWidth - GRID_LABEL_X, CELL)
        }
        in 6..19 -> {
            // The square's row and column are looked up by index. An id that resolves to neither
            // returns null.
            val row = COLOR_ROWS.indexOf(rowOf(selection))
            val col = POKE_COLUMNS.indexOf(colOf(selection))
            if (row < 0 || col < 0) null else Rect(GRID_X + col * CELL, GRID_Y + row * CELL, CELL, CELL)
        }
        else -> null
    }

    /**
     * Always non-negative for a positive mod. For example, floorMod(-30, 360) = 330.
     */
    private fun floorMod(value: Int, mod: Int): Int = ((value % mod) + mod) % mod

    /**
     * Columns match by colOf and rows by rowOf. Anything else must be the exact square id.
     */
    private fun isInSelection(square: Int, selection: Int): Boolean = when (selection) {
        in 1..4 -> colOf(square) == selection
        5, 10, 15 -> rowOf(square) == selection
        else -> square == selection
    }

    /**
     * Maps a square to its row id. Any other value, including the row ids themselves, is returned
     * unchanged.
     */
    private fun rowOf(selection: Int): Int = when (selection) {
        6, 7, 8, 9 -> 5
        11, 12, 13, 14 -> 10
        16, 17, 18, 19 -> 15
        else -> selection
    }

    /**
     * Squares map to columns 1..4, and column ids 2..4 map to themselves. Every other value,
     * including 1, 6, 11 and 16, gives 1.
     */
    private fun colOf(selection: Int): Int = when (selection) {
        2, 3, 4 -> selection
        7, 12, 17 -> 2
        8, 13, 18 -> 3
        9, 14, 19 -> 4
        else -> 1
    }

    /**
     * Maps row 10 to frame 2 and row 15 to frame 4. Every other value gives frame 0.
     */
    private fun rowFrame(row: Int): Int = when (row) {
        10 -> 2
        15 -> 4
        else -> 0
    }

    companion object {
        // Wheel panel.
        private const val WHEEL_LEFT_CENTER_X = 56
        /**
         * The wheel centre slides from x 56 to 116 over WHEEL_CENTER_TRAVEL while the grid slides
         * out.
         */
        private const val WHEEL_CENTER_Y = 80
        private const val WHEEL_CENTER_TRAVEL = 60

        /**
         * Point of the 256x256 wheel textures that is placed on the wheel centre.
         */
        private const val WHEEL_PIVOT_X = 116
        private const val WHEEL_PIVOT_Y = 84

        // Grid.
        private const val GRID_LABEL_X = 112
        private const val GRID_HEADER_Y = 56
        private const val ROW_HEADER_X = 110
        private const val GRID_X = 136
        private const val GRID_Y = 80
        private const val CELL = 24
        private const val GRID_BOTTOM = 160

        // Grid slide distance; at this offset the grid is out of view.
        private const val GRID_OFFSCREEN_X = 128
        /**
         * Ticks the slide takes in each direction.
         */
        private const val SLIDE_TICKS = 32

        // Selection blink period.
        private const val SELECTION_BLINK_TICKS = 6

        // Smallest scale a too-wide text is allowed to render at.
        private const val MIN_TEXT_SCALE = 0.5f

        // How long the "no coins" warning stays open.
        private const val NO_COINS_VISIBLE_TICKS = 80

        // Volume of the rolling-ball loop, played while a ball is in flight.
        private const val BALL_VOLUME = 0.42f

        private const val BGM_VOLUME = 0.5f

        private const val BACKGROUND_MUSIC_ENABLED = false

        // Rolling-ball texture frames, in animation order.
        private val BALL_ROLL_FRAMES = intArrayOf(0, 1, 2, 1)

        // Ticks a payout tally takes to count up.
        private const val PAYOUT_TALLY_TICKS = 25

        // Unstick animation timeline, in ticks.
        private const val UNSTICK_FLYIN = 45 // chase animation reaches the ball
        private const val UNSTICK_LEAVE = 92 // chaser starts leaving
        /**
         * End of the leave phase, which runs for 18 ticks.
         */
        private const val UNSTICK_TOTAL = 110

        // Selection-icon flash period.
        private const val ICON_BLINK_TICKS = 11

        /**
         * Half-period of the won-round edge flash.
         */
        private const val EDGE_BLINK_TICKS = 5

        /** Maximum alpha of the matching-colour wheel-segment glow. */
        private const val SEGMENT_GLOW_MAX_ALPHA = 0.55f

        // Won-round edge colour is #B5F7EF.
        private const val EDGE_FLASH_R = 181f / 255f

        private const val EDGE_FLASH_G = 247f / 255f

        private const val EDGE_FLASH_B = 239f / 255f

        // Lines of the no-coins dialog.
        private val NO_COINS_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.roulette.no_coins.1",
            "text.cobblemonminigames.roulette.no_coins.2",
        )

        // Texture atlases.
        private val WHEEL_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("wheel_background.png")

        private val TABLE_PANEL_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("table_panel.png")
        private val TABLE_BUTTON_RED_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("table_button_red.png")
        private val TABLE_BUTTON_GREEN_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("table_button_green.png")
        /**
         * The table-select panel is drawn at (32, 24) and is 176x112.
         */
        private const val TABLE_PANEL_WIDTH = 176
        private const val TABLE_PANEL_HEIGHT = 112
        private const val TABLE_PANEL_X = 32
        private const val TABLE_PANEL_Y = 24
        /**
         * Button sheets are three frames tall: normal, hovered and focused.
         */
        private const val TABLE_BUTTON_WIDTH = 76
        private const val TABLE_BUTTON_HEIGHT = 48
        private val GRID_BASE_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("grid_base.png")
        private val SELECTION_COLUMN_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("selection_column.png")
        private val SELECTION_ROW_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("selection_row.png")
        private val SELECTION_SQUARE_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("selection_square.png")
        private val CENTER_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("center.png")
        private val BALL_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("ball.png")
        // Texture sheet 16x40 of 8-px counter frames.
        private val BALL_COUNTER_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("ball_counter.png")
        // Texture sheet 64x32.
        private val CREDIT_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("credit.png")
        // Texture sheet 8x160: ten 8x16 digit cells.
        private val NUMBERS_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("numbers.png")
        // Texture sheet 32x80: Base, 3x, 4x, 6x, and 12x windows.
        private val MULTIPLIER_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("multiplier.png")
        // Texture 32x32: winning-square cursor.
        private val CURSOR_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("cursor.png")
        // Texture sheet 32x352: column headers (normal and selected), then colour-row headers.
        private val HEADERS_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("headers.png")
        /**
         * Grid cell icon sheet, 16x64, with one 16-px row per column.
         */
        private val GRID_ICONS_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("grid_icons.png")
        private val WYNAUT_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("wynaut.png")
        private val AZURILL_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("azurill.png")
        private val SKITTY_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("skitty.png")
        private val MAKUHITA_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("makuhita.png")
        // Texture sheet 32x64: two wing frames.
        private val TAILLOW_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("taillow.png")

        // Texture sheet 32x160: five frames.
        private val SHROOMISH_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("shroomish.png")

        // Wheel-segment glows used while selecting.
        private val SEGMENT_GLOW_ORANGE: ResourceLocation = SCREEN_SPEC.texture("glow_orange.png")
        private val SEGMENT_GLOW_GREEN: ResourceLocation = SCREEN_SPEC.texture("glow_green.png")
        private val SEGMENT_GLOW_PURPLE: ResourceLocation = SCREEN_SPEC.texture("glow_purple.png")
        private val EDGE_GLOW_TEXTURE: ResourceLocation = SCREEN_SPEC.texture("edge_glow.png")

        // Silhouette icon sheets.
        private val WYNAUT_SILHOUETTE: ResourceLocation = SCREEN_SPEC.texture("wynaut_silhouette.png")
        private val AZURILL_SILHOUETTE: ResourceLocation = SCREEN_SPEC.texture("azurill_silhouette.png")
        private val SKITTY_SILHOUETTE: ResourceLocation = SCREEN_SPEC.texture("skitty_silhouette.png")
        private val MAKUHITA_SILHOUETTE: ResourceLocation = SCREEN_SPEC.texture("makuhita_silhouette.png")

        // Square IDs are colour row + Pokémon column.
        private val COLOR_ROWS = intArrayOf(5, 10, 15)
        private val POKE_COLUMNS = intArrayOf(1, 2, 3, 4)

        /**
         * Wheel order, clockwise from the top. Rows cycle 5, 10, 15 along the list, and each of
         * the 12 squares appears exactly once.
         */
        private val SLOT_IDS = intArrayOf(6, 12, 18, 9, 11, 17, 8, 14, 16, 7, 13, 19)

        // Silhouette tints per colour row.
        private const val WHEEL_ICON_FLASH_ORANGE = 0xFFFFA4
        private const val WHEEL_ICON_FLASH_GREEN = 0xDEFFFF
        private const val WHEEL_ICON_FLASH_PURPLE = 0xFFDEFF

        /**
         * Felt colours in ARGB form. Green is used in special mode.
         */
        private const val TABLE_BACKGROUND_RED = 0xFFC62152.toInt()
        private const val TABLE_BACKGROUND_GREEN = 0xFF529C31.toInt()
    }
}
