/*
 * Runs a per-player roulette game on the server as a tick-driven state machine. The player opens
 * the screen and picks a table, which sets the bet size. For each of six balls the player picks a
 * column, row or single square and spins. startSpin charges the bet and decides the landing at
 * once, and later ticks only animate the ball toward that slot until landBall records the hit and
 * pays out. All progress lives in the player's RouletteSession from SessionManager, and most
 * changes end with sendState pushing a full snapshot to the client.
 */
package com.talvario.cobblemonminigames.games.roulette

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.ArcadeGameRegistry
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.roulette.debug.RouletteDebugActions
import com.talvario.cobblemonminigames.games.roulette.network.OpenRoulettePacket
import com.talvario.cobblemonminigames.games.roulette.network.RouletteStatePacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds
import dev.architectury.networking.NetworkManager
import kotlin.math.roundToInt
import kotlin.random.Random
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

object RouletteController {
    /**
     * Passed to each SessionManager call here; its lambda constructs a fresh RouletteSession.
     */
    private val SESSION_TYPE = SessionType { RouletteSession() }

    /**
     * Values of session.state, sent to the client as they are; tickWheel turns the wheel slowly in
     * TABLE_SELECT and SELECTING and faster in the other three.
     */
    const val STATE_TABLE_SELECT = -1
    const val STATE_SELECTING = 0
    const val STATE_SPINNING = 1
    const val STATE_RESULT = 2
    const val STATE_UNSTICK = 3

    /**
     * Action codes received by handleAction; on table select the four arrow codes also raise or
     * lower the bet.
     */
    const val ACTION_A = 0
    const val ACTION_QUIT = 1
    const val ACTION_UP = 2
    const val ACTION_DOWN = 3
    const val ACTION_LEFT = 4
    const val ACTION_RIGHT = 5
    const val ACTION_BET_UP = 6
    const val ACTION_BET_DOWN = 7
    const val ACTION_SELECT_TABLE = 8

    /**
     * Balls per board, and also the size of hitSquares, which landBall indexes by ballNum.
     */
    const val BALLS_PER_ROUND = 6

    /**
     * Selection ids: columns are 1-4, each colour row header is a multiple of five, and a square's
     * id is its row id plus its column id, so SQU_GREEN_SKITTY is 10 + 3 = 13. Zero means no
     * selection and also fills unused hitSquares entries, since it is never a square id.
     */
    const val SELECTION_NONE = 0
    const val COL_WYNAUT = 1
    const val COL_AZURILL = 2
    const val COL_SKITTY = 3
    const val COL_MAKUHITA = 4
    const val ROW_ORANGE = 5
    const val SQU_ORANGE_WYNAUT = 6
    const val SQU_ORANGE_AZURILL = 7
    const val SQU_ORANGE_SKITTY = 8
    const val SQU_ORANGE_MAKUHITA = 9
    const val ROW_GREEN = 10
    const val SQU_GREEN_WYNAUT = 11
    const val SQU_GREEN_AZURILL = 12
    const val SQU_GREEN_SKITTY = 13
    const val SQU_GREEN_MAKUHITA = 14
    const val ROW_PURPLE = 15
    const val SQU_PURPLE_WYNAUT = 16
    const val SQU_PURPLE_AZURILL = 17
    const val SQU_PURPLE_SKITTY = 18
    const val SQU_PURPLE_MAKUHITA = 19

    /**
     * Twelve slots of 30 degrees make one 360-degree turn, the modulus used for every angle below.
     */
    private const val NUM_SLOTS = 12
    private const val DEGREES_PER_SLOT = 30

    /**
     * Durations below are counted in calls to tick, one per tickAll pass.
     */
    private const val WHEEL_SPEED = 1
    private const val SPIN_DURATION_TICKS = 150
    private const val RESULT_TICKS = 80
    private const val UNSTICK_DURATION_TICKS = 110
    private const val UNSTICK_CARRY_START = 60
    private const val UNSTICK_CARRY_END = 90
    /**
     * Ball radius values; a spin starts the ball at 68 and eases it in to 30 when it lands, or to
     * 35 when it hangs on a slot edge.
     */
    private const val LANDED_BALL_DISTANCE = 30
    private const val STUCK_BALL_DISTANCE = 35

    /**
     * Offset from a slot's start to its centre; slot 3's centre is 3 * 30 + 14 = 104 degrees on
     * the wheel.
     */
    const val SLOT_MIDPOINT = 14

    // Square id shown in each wheel slot, in wheel order.
    private val rouletteSlots = intArrayOf(
        SQU_ORANGE_WYNAUT, SQU_GREEN_AZURILL, SQU_PURPLE_SKITTY, SQU_ORANGE_MAKUHITA,
        SQU_GREEN_WYNAUT, SQU_PURPLE_AZURILL, SQU_ORANGE_SKITTY, SQU_GREEN_MAKUHITA,
        SQU_PURPLE_WYNAUT, SQU_ORANGE_AZURILL, SQU_GREEN_SKITTY, SQU_PURPLE_MAKUHITA
    )
    /**
     * A service day comes every seventh in-game day, when the right table uses its own bet.
     */
    private const val SERVICE_DAY_PERIOD_DAYS = 7L

    /**
     * Getters re-read DefaultConfig on every access, so a config change applies on next use;
     * MIN_BET is the left table's bet.
     */
    private val LEFT_TABLE_BET get() = DefaultConfig.rouletteLeftTableBet
    private val RIGHT_TABLE_BET get() = DefaultConfig.rouletteRightTableBet
    private val SERVICE_DAY_RIGHT_TABLE_BET get() = DefaultConfig.rouletteServiceDayBet
    private val MIN_BET get() = LEFT_TABLE_BET

    /**
     * Keeps any round already under way, so a player who closed mid-board resumes it; only a fresh
     * board rechecks the service day, falls back to the left bet if the saved bet is no longer
     * offered, and resets to table selection. The open packet goes out before the first state
     * packet.
     */
    fun open(player: ServerPlayer) {
        if (!ArcadeGameRegistry.isEnabled(ArcadeGame.ROULETTE)) return
        val session = getSession(player)
        if (!hasActiveRound(session)) {
            session.serviceDay = isServiceDay(player)
            if (session.bet !in betOptions(session)) {
                session.bet = LEFT_TABLE_BET
            }
            enterTableSelect(session)
        }
        session.screenOpen = true
        player.closeContainer()
        NetworkManager.sendToPlayer(player, OpenRoulettePacket())
        sendState(player)
    }

    /**
     * Dispatches one client action. Debug handling is tried first; when it returns true the state
     * is resent and normal handling is skipped, and the callback lets it reset the cursor with its
     * own message.
     */
    fun handleAction(player: ServerPlayer, action: Int, value: Int = 0) {
        val session = getSession(player)

        if (RouletteDebugActions.handle(action, session, rouletteSlots) { resetRoundCursor(session, it) }) {
            sendState(player)
            return
        }

        when (action) {
            ACTION_A -> handleA(player, session)
            ACTION_QUIT -> {
                // Captured before the session changes: quitting on the result of a finished board
                // resets straight to table selection, because open treats ballNum above zero as an
                // active round and would otherwise resume the spent board. The QUIT packet still
                // carries the pre-reset state.
                val resetAfterClose = session.state == STATE_RESULT && isBoardCleared(session)
                session.screenOpen = false
                SessionManager.deactivateGame(player, ArcadeGame.ROULETTE)
                sendState(player, "QUIT")
                if (resetAfterClose) {
                    session.serviceDay = isServiceDay(player)
                    if (session.bet !in betOptions(session)) {
                        session.bet = LEFT_TABLE_BET
                    }
                    enterTableSelect(session)
                }
            }
            ACTION_BET_UP -> adjustBet(player, session, 1)
            ACTION_BET_DOWN -> adjustBet(player, session, -1)
            ACTION_SELECT_TABLE -> selectTable(player, session, value)
            ACTION_UP, ACTION_DOWN, ACTION_LEFT, ACTION_RIGHT -> moveSelection(player, session, action)
        }
    }

    /**
     * Steps through the table bets the player can afford, wrapping at either end. Coins are raised
     * to at least MIN_BET, so a player short of coins is still offered the left bet; confirmTable
     * is where the shortfall is refused. With both bets affordable, +1 from the left bet gives
     * index 1, and another +1 wraps to index 0. With a single option the bet cannot change and the
     * disabled sound plays.
     */
    private fun adjustBet(player: ServerPlayer, session: RouletteSession, delta: Int) {
        if (session.state != STATE_TABLE_SELECT || session.spinning) return
        val available = CoinEconomy.countArcadeCoins(player).coerceAtLeast(MIN_BET.toLong())
        val options = betOptions(session).filter { it.toLong() <= available }.ifEmpty { listOf(MIN_BET) }
        val currentIndex = options.indexOf(session.bet).coerceAtLeast(0)
        val newBet = options[floorMod(currentIndex + delta, options.size)]
        if (newBet == session.bet) {
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 0.8f, 0.9f)
            sendState(player)
            return
        }

        session.bet = newBet
        // specialMode means playing a bet other than the left table's; resolveLanding uses it to
        // widen the range of slots a stuck ball can be carried to.
        session.specialMode = session.bet != LEFT_TABLE_BET
        session.message = "BET ${session.bet}"
        ArcadeSounds.play(player, ModSounds.ROULETTE_SELECT.get(), 1f, 1f)
        sendState(player)
    }

    /**
     * Index 0 picks the left bet and any other index the right one; when both bets are equal,
     * betOptions holds one entry and both map to it. It then confirms at once, with the same coin
     * check as pressing A.
     */
    private fun selectTable(player: ServerPlayer, session: RouletteSession, tableIndex: Int) {
        if (session.state != STATE_TABLE_SELECT || session.spinning) return
        val options = betOptions(session)
        session.bet = if (tableIndex == 0) {
            options.first()
        } else {
            options.getOrNull(1) ?: options.last()
        }
        session.specialMode = session.bet != LEFT_TABLE_BET
        confirmTable(player, session)
    }

    /**
     * Returns to SELECTING without touching hitSquares or ballNum, clearing the last ball's
     * outcome and placing the cursor on a selection not already fully hit.
     */
    private fun resetRoundCursor(session: RouletteSession, message: String) {
        session.state = STATE_SELECTING
        session.spinning = false
        session.winningSquare = 0
        session.wonBet = false
        session.score = 0
        session.selectionId = preferredAvailableSelection(session)
        session.lastSelectionId = session.selectionId
        session.multiplier = multiplierFor(session, session.selectionId)
        session.message = message
    }

    /**
     * Advances each active session by one tick per call; sessions whose screen is closed are
     * skipped, so a ball in flight freezes until open is called again.
     */
    fun tickAll(server: MinecraftServer) {
        SessionManager.forEachActiveSession(server, ArcadeGame.ROULETTE, SESSION_TYPE) { player, session ->
            if (!session.screenOpen) return@forEachActiveSession
            tick(player, session)
            sendState(player)
        }
    }

    /**
     * A is ignored while a ball is spinning, unsticking or showing its result.
     */
    private fun handleA(player: ServerPlayer, session: RouletteSession) {
        when (session.state) {
            STATE_TABLE_SELECT -> confirmTable(player, session)
            STATE_SELECTING -> startSpin(player, session)
        }
    }

    /**
     * Only checks the balance; coins are charged per ball in startSpin, so the bet must be
     * affordable again at every spin.
     */
    private fun confirmTable(player: ServerPlayer, session: RouletteSession) {
        if (CoinEconomy.countArcadeCoins(player) < session.bet) {
            session.message = "NO COINS"
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 1f, 1f)
            sendState(player)
            return
        }

        session.state = STATE_SELECTING
        session.selectionId = preferredAvailableSelection(session)
        session.lastSelectionId = session.selectionId
        session.multiplier = multiplierFor(session, session.selectionId)
        session.message = "SELECT BET"
        ArcadeSounds.play(player, ModSounds.ROULETTE_SELECT.get(), 1f, 1f)
        sendState(player)
    }

    /**
     * Charges the bet and settles the outcome before any animation: landing slot, winning square,
     * win flag and payout are fixed here, and the tick handlers only animate toward them. A
     * selection already fully hit is refused with the boo sound. Example: a bet of 10 on a row
     * with one square hit has multiplier 4, so a hit in that row scores 40.
     */
    private fun startSpin(player: ServerPlayer, session: RouletteSession) {
        if (session.spinning || isSelectionHit(session, session.selectionId)) {
            ArcadeSounds.play(player, ModSounds.ROULETTE_BOO.get(), 1f, 1f)
            return
        }

        // Clamped like the bet options; the payout is multiplied in Long and capped at the same
        // ceiling before converting back to Int.
        val cost = session.bet.coerceIn(1, 999_999_999)
        if (!CoinEconomy.consumeArcadeCoins(player, cost)) {
            session.message = "NO COINS"
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 1f, 1f)
            sendState(player)
            return
        }

        // Recomputed just before the draw so the payout uses the multiplier for the current hits.
        session.multiplier = multiplierFor(session, session.selectionId)
        val landing = resolveLanding(session)
        session.targetSlot = landing.targetSlot
        session.stuckSlot = landing.stuckSlot
        session.stuckRight = landing.stuckRight
        session.ballStuck = landing.ballStuck
        session.useTaillow = landing.useTaillow
        session.winningSquare = rouletteSlots[session.targetSlot]
        session.wonBet = isHitInSelection(session.winningSquare, session.selectionId)
        session.score = if (session.wonBet) {
            (cost.toLong() * session.multiplier).coerceAtMost(999_999_999L).toInt()
        } else {
            0
        }
        session.spinTicks = 0
        session.resultTicks = 0
        session.unstickTicks = 0
        // Every spin starts at radius 68; the starting angle rotates with totalBallNum, which
        // survives board resets.
        session.ballDistance = 68
        session.ballAngle = startingBallAngle(session.totalBallNum)
        session.state = STATE_SPINNING
        session.spinning = true
        session.message = "ROLLING"

        ArcadeSounds.play(player, ModSounds.SLOT_BET.get(), 1f, 1f)
        MiniGamesArcade.LOGGER.info(
            "Roulette bet: player=${player.name.string}, selection=${session.selectionId}, " +
                "cost=$cost, multiplier=${session.multiplier}, target=${session.winningSquare}, " +
                "won=${session.wonBet}, score=${session.score}, special=${session.specialMode}, stuck=${session.ballStuck}"
        )
        sendState(player)
    }

    /**
     * The wheel turns every tick in every state, then the state's own handler runs; TABLE_SELECT
     * and SELECTING have none.
     */
    private fun tick(player: ServerPlayer, session: RouletteSession) {
        tickWheel(session)

        when (session.state) {
            STATE_SPINNING -> tickSpin(player, session)
            STATE_RESULT -> tickResult(player, session)
            STATE_UNSTICK -> tickUnstick(player, session)
        }
    }

    /**
     * Decreases the angle by WHEEL_SPEED after waiting minDelay extra ticks: idle states wait 2,
     * so it moves every third tick; a ball in play on the left table waits 1 (every second tick)
     * and otherwise 0 (every tick). floorMod keeps 0 - 1 at 359.
     */
    private fun tickWheel(session: RouletteSession) {
        val isSpinning = session.state != STATE_TABLE_SELECT && session.state != STATE_SELECTING
        val minDelay = if (isSpinning) {
            if (session.bet == LEFT_TABLE_BET) 1 else 0
        } else {
            2
        }
        if (session.wheelDelayTimer++ < minDelay) return
        session.wheelDelayTimer = 0
        session.wheelAngle = floorMod(session.wheelAngle - WHEEL_SPEED, NUM_SLOTS * DEGREES_PER_SLOT)
    }

    /**
     * Recomputes the ball position from scratch each tick rather than stepping it. Progress p =
     * spinTicks / 150 is eased with 1 - (1 - p)^3, fast at first and slow at the end; at tick 75,
     * p = 0.5 gives 0.875 of the travel and a radius of 68 - 38 * 0.875 ≈ 35.
     */
    private fun tickSpin(player: ServerPlayer, session: RouletteSession) {
        session.spinTicks++
        val progress = (session.spinTicks.toFloat() / SPIN_DURATION_TICKS.toFloat()).coerceIn(0f, 1f)
        val eased = 1f - (1f - progress) * (1f - progress) * (1f - progress)
        val startAngle = startingBallAngle(session.totalBallNum)
        // A stuck ball aims for the edge of stuckSlot and any other ball for the middle of
        // targetSlot, both in wheel coordinates.
        val targetWheelAngle = if (session.ballStuck) {
            stuckWedgeAngle(session)
        } else {
            session.targetSlot * DEGREES_PER_SLOT + SLOT_MIDPOINT
        }
        // Adding the wheel angle projected for the spin's end turns the wheel angle into a screen
        // angle, so the ball arrives over its slot when the spin ends.
        val targetScreenAngle = floorMod(
            targetWheelAngle + finalWheelAngleForSpin(session),
            NUM_SLOTS * DEGREES_PER_SLOT
        )
        // Two full laps plus the forward gap; a start of 90 and a target of 60 give 720 + 330 =
        // 1050 degrees.
        val travel = 360 * 2 + floorMod(targetScreenAngle - startAngle, NUM_SLOTS * DEGREES_PER_SLOT)
        session.ballAngle = floorMod(
            startAngle + (travel * eased).roundToInt(),
            NUM_SLOTS * DEGREES_PER_SLOT
        )
        val endRadius = if (session.ballStuck) STUCK_BALL_DISTANCE else LANDED_BALL_DISTANCE
        session.ballDistance = (68 - (68 - endRadius) * eased).roundToInt()

        // After the last spin tick a stuck ball moves to UNSTICK, and any other ball lands
        // immediately.
        if (session.spinTicks >= SPIN_DURATION_TICKS) {
            if (session.ballStuck) {
                session.state = STATE_UNSTICK
                session.unstickTicks = 0
                ArcadeSounds.play(player, ModSounds.ROULETTE_STUCK.get(), 1f, 1f)
            } else {
                landBall(player, session)
            }
        }
    }

    /**
     * Holds the ball on the stuck edge until tick 60, carries it linearly to the target slot's
     * middle over ticks 60-90 along the shorter way round, and lands it at tick 110. The angle is
     * wheel-relative plus wheelAngle, so the ball rides the turning wheel. Example: right edge of
     * slot 2 (89) and target slot 5 (164) give delta 75; at tick 75 carry is 0.5 and the offset
     * 38.
     */
    private fun tickUnstick(player: ServerPlayer, session: RouletteSession) {
        session.unstickTicks++
        val startAngle = stuckWedgeAngle(session)
        val endAngle = session.targetSlot * DEGREES_PER_SLOT + SLOT_MIDPOINT
        val diff = floorMod(endAngle - startAngle, NUM_SLOTS * DEGREES_PER_SLOT)
        // Maps the forward gap 0..359 to a signed gap in -179..180 so the carry takes the shorter
        // direction; a forward gap of 300 becomes -60.
        val delta = if (diff > 180) diff - 360 else diff
        val carry = when {
            session.unstickTicks <= UNSTICK_CARRY_START -> 0f
            session.unstickTicks >= UNSTICK_CARRY_END -> 1f
            else -> (session.unstickTicks - UNSTICK_CARRY_START).toFloat() /
                (UNSTICK_CARRY_END - UNSTICK_CARRY_START).toFloat()
        }
        session.ballAngle = floorMod(
            session.wheelAngle + startAngle + (delta * carry).roundToInt(),
            NUM_SLOTS * DEGREES_PER_SLOT
        )
        session.ballDistance = (STUCK_BALL_DISTANCE + (LANDED_BALL_DISTANCE - STUCK_BALL_DISTANCE) * carry).roundToInt()

        if (session.unstickTicks >= UNSTICK_DURATION_TICKS) {
            landBall(player, session)
        }
    }

    /**
     * Fifteen degrees either side of the slot centre, toward the next slot when stuckRight and
     * toward the previous one otherwise; slot 2's centre 74 gives 89 or 59.
     */
    private fun stuckWedgeAngle(session: RouletteSession): Int {
        val center = session.stuckSlot * DEGREES_PER_SLOT + SLOT_MIDPOINT
        return center + if (session.stuckRight) DEGREES_PER_SLOT / 2 else -DEGREES_PER_SLOT / 2
    }

    /**
     * Projects where the wheel will be when the spin ends. It counts the WHEEL_SPEED steps that
     * tickWheel makes in the remaining ticks (every 2nd tick on the Left Table, else every tick),
     * so the ball's target can be computed in screen space now.
     */
    private fun finalWheelAngleForSpin(session: RouletteSession): Int {
        // Clamped so a call after the spin has ended projects no further movement.
        val remainingTicks = (SPIN_DURATION_TICKS - session.spinTicks).coerceAtLeast(0)
        // Ticks already counted in wheelDelayTimer are added before dividing; on the left table,
        // 150 remaining ticks and a timer of 1 give 151 / 2 = 75 steps.
        val steps = (remainingTicks + session.wheelDelayTimer) / if (session.bet == LEFT_TABLE_BET) 2 else 1
        return floorMod(
            session.wheelAngle - WHEEL_SPEED * steps,
            NUM_SLOTS * DEGREES_PER_SLOT
        )
    }

    /**
     * Settles the ball decided in startSpin: snaps it onto the middle of the target slot, records
     * the winning square in the next hitSquares entry, advances both ball counters and pays the
     * precomputed score. JACKPOT and its fanfare mean a win at multiplier 12. Neither this nor
     * enterTableSelect resets totalBallNum, so the starting angle keeps rotating.
     */
    private fun landBall(player: ServerPlayer, session: RouletteSession) {
        session.spinning = false
        session.ballStuck = false
        session.state = STATE_RESULT
        session.resultTicks = 0
        session.ballAngle = floorMod(
            session.wheelAngle + session.targetSlot * DEGREES_PER_SLOT + SLOT_MIDPOINT,
            NUM_SLOTS * DEGREES_PER_SLOT
        )
        session.ballDistance = LANDED_BALL_DISTANCE
        session.hitSquares[session.ballNum] = session.winningSquare
        session.ballNum++
        session.totalBallNum++
        session.message = if (session.wonBet) {
            if (session.multiplier == 12) "JACKPOT" else "HIT"
        } else {
            "MISS"
        }

        ArcadeSounds.play(player, ModSounds.ROULETTE_BALL_LAND.get(), 1f, 1f)
        if (session.score > 0) {
            CoinEconomy.giveArcadeCoins(player, session.score)
            val fanfare = if (session.multiplier == 12) ModSounds.SLOT_JACKPOT.get() else ModSounds.SLOT_WIN.get()
            ArcadeSounds.play(player, fanfare, 1f, 1f)
            MiniGamesArcade.LOGGER.info(
                "Roulette payout: player=${player.name.string}, bet=${session.bet}, " +
                    "multiplier=${session.multiplier}, payout=${session.score}"
            )
        } else {
            ArcadeSounds.play(player, ModSounds.ROULETTE_FAIL.get(), 0.65f, 1f)
        }
    }

    /**
     * Shows the result for RESULT_TICKS ticks before moving on.
     */
    private fun tickResult(player: ServerPlayer, session: RouletteSession) {
        session.resultTicks++
        if (session.resultTicks >= RESULT_TICKS) {
            advanceAfterResult(player, session)
        }
    }

    /**
     * Does nothing outside RESULT. After the sixth ball, or once no square is free, it refreshes
     * the service day, keeps the bet only if still offered and returns to table selection.
     * Otherwise it clears the last outcome and places the cursor for the next ball on the same
     * board.
     */
    private fun advanceAfterResult(player: ServerPlayer, session: RouletteSession) {
        if (session.state != STATE_RESULT) return
        if (isBoardCleared(session)) {
            session.serviceDay = isServiceDay(player)
            if (session.bet !in betOptions(session)) {
                session.bet = LEFT_TABLE_BET
            }
            enterTableSelect(session)
            session.message = "BOARD CLEARED"
            sendState(player)
            return
        }

        session.state = STATE_SELECTING
        session.spinning = false
        session.score = 0
        session.winningSquare = 0
        session.wonBet = false
        session.selectionId = preferredAvailableSelection(session)
        session.lastSelectionId = session.selectionId
        session.message = "SELECT BET"
        sendState(player)
    }

    /**
     * On table select the arrows adjust the bet, up and right raising it and down and left
     * lowering it. In SELECTING they move the cursor over the grid, and the multiplier, message
     * and sound are refreshed only when the id changes.
     */
    private fun moveSelection(player: ServerPlayer, session: RouletteSession, action: Int) {
        if (session.state == STATE_TABLE_SELECT) {
            when (action) {
                ACTION_UP, ACTION_RIGHT -> adjustBet(player, session, 1)
                ACTION_DOWN, ACTION_LEFT -> adjustBet(player, session, -1)
            }
            return
        }
        if (session.state != STATE_SELECTING || session.spinning) return
        val old = session.selectionId
        session.selectionId = when (action) {
            ACTION_UP -> moveVertical(session.selectionId, -1)
            ACTION_DOWN -> moveVertical(session.selectionId, 1)
            ACTION_LEFT -> moveHorizontal(session.selectionId, -1)
            ACTION_RIGHT -> moveHorizontal(session.selectionId, 1)
            else -> session.selectionId
        }
        if (session.selectionId != old) {
            session.lastSelectionId = session.selectionId
            session.multiplier = multiplierFor(session, session.selectionId)
            session.message = "SELECT BET"
            ArcadeSounds.play(player, ModSounds.ROULETTE_SELECT.get(), 0.7f, 1f)
            sendState(player)
        }
    }

    /**
     * Outcome of one spin as chosen by resolveLanding; the stuck fields and useTaillow are only
     * set by the stuck paths.
     */
    private data class Landing(
        val targetSlot: Int,
        val ballStuck: Boolean,
        val stuckSlot: Int,
        val stuckRight: Boolean,
        val useTaillow: Boolean
    )

    /**
     * Each of the twelve squares sits in exactly one wheel slot, so hitSlots are the slots whose
     * square is already hit. A random slot is used if free; if not, a randomly chosen neighbour is
     * tried. If both are hit, the ball sticks on the initial slot's edge toward that neighbour and
     * is carried to a free slot 2 to 5 ahead, or 2 to 11 in specialMode, falling back to any free
     * slot.
     */
    private fun resolveLanding(session: RouletteSession): Landing {
        val hitSlots = rouletteSlots.indices.filter { rouletteSlots[it] in session.hitSquares }.toSet()
        val freeSlots = rouletteSlots.indices.filter { it !in hitSlots }

        /**
         * A forced stick is one-shot: the debug flags are cleared first, and normal resolution
         * continues when no stuck position exists.
         */
        if (session.debug.forceStuck) {
            session.debug.reset()
            forceStuckLanding(session, hitSlots, freeSlots)?.let { return it }
        }

        /**
         * With every slot hit there is nothing left to avoid, so any slot may come up, even a
         * repeat.
         */
        if (freeSlots.isEmpty()) return Landing(Random.nextInt(NUM_SLOTS), false, 0, false, false)

        val initialSlot = Random.nextInt(NUM_SLOTS)
        if (initialSlot !in hitSlots) return Landing(initialSlot, false, 0, false, false)

        val fallRight = Random.nextBoolean()
        val adjacent = if (fallRight) {
            (initialSlot + 1) % NUM_SLOTS
        } else {
            (initialSlot + NUM_SLOTS - 1) % NUM_SLOTS
        }
        /**
         * Initial slot 11 already hit and falling right gives (11 + 1) % 12 = 0; if slot 0 is free
         * the ball simply lands there.
         */
        if (adjacent !in hitSlots) return Landing(adjacent, false, 0, false, false)

        val maxCandidateDistance = if (session.specialMode) NUM_SLOTS else NUM_SLOTS / 2
        /**
         * From initial slot 10 in normal mode the candidates are slots 0, 1, 2 and 3, minus any
         * already hit.
         */
        val candidates = (2 until maxCandidateDistance)
            .map { (initialSlot + it) % NUM_SLOTS }
            .filter { it !in hitSlots }
        return Landing(
            targetSlot = candidates.randomOrNull() ?: freeSlots.random(),
            ballStuck = true,
            stuckSlot = initialSlot,
            stuckRight = fallRight,
            useTaillow = Random.nextBoolean()
        )
    }

    /**
     * Uses the lowest-indexed hit slot whose next slot is also hit, so a right-side stick is
     * possible, and builds the same stuck landing as resolveLanding; returns null when no free
     * slot or no such pair exists.
     */
    private fun forceStuckLanding(
        session: RouletteSession,
        hitSlots: Set<Int>,
        freeSlots: List<Int>
    ): Landing? {
        if (freeSlots.isEmpty()) return null
        val initialSlot = hitSlots.firstOrNull { (it + 1) % NUM_SLOTS in hitSlots } ?: return null
        val maxCandidateDistance = if (session.specialMode) NUM_SLOTS else NUM_SLOTS / 2
        val candidates = (2 until maxCandidateDistance)
            .map { (initialSlot + it) % NUM_SLOTS }
            .filter { it !in hitSlots }
        return Landing(
            targetSlot = candidates.randomOrNull() ?: freeSlots.random(),
            ballStuck = true,
            stuckSlot = initialSlot,
            stuckRight = true,
            useTaillow = Random.nextBoolean()
        )
    }

    /**
     * Rotates the launch point through 0, 180, 90 and 270 degrees as total balls grow, so
     * consecutive spins start from different sides.
     */
    private fun startingBallAngle(totalBallNum: Int): Int {
        return when (totalBallNum % 4) {
            0 -> 0
            1 -> 180
            2 -> 90
            else -> 270
        }
    }

    private fun firstAvailableSquare(session: RouletteSession): Int {
        return availableSquareIds(session).firstOrNull() ?: SQU_ORANGE_WYNAUT
    }

    /**
     * Keeps the cursor on the previous selection while it is not fully hit. Otherwise it falls to
     * the lowest-numbered free square, or to SQU_ORANGE_WYNAUT when none remain.
     */
    private fun preferredAvailableSelection(session: RouletteSession): Int {
        val preferred = session.lastSelectionId
        return if (preferred != SELECTION_NONE && !isSelectionHit(session, preferred)) {
            preferred
        } else {
            firstAvailableSquare(session)
        }
    }

    /**
     * Only the twelve square ids between 6 and 19 remain; the two row ids inside that range are
     * filtered out.
     */
    private fun availableSquareIds(session: RouletteSession): List<Int> {
        return (SQU_ORANGE_WYNAUT..SQU_PURPLE_MAKUHITA).filter { id ->
            id !in listOf(ROW_GREEN, ROW_PURPLE) && id !in session.hitSquares
        }
    }

    private fun isBoardCleared(session: RouletteSession): Boolean {
        return session.ballNum >= BALLS_PER_ROUND || availableSquareIds(session).isEmpty()
    }

    /**
     * A column or row counts as hit only when all its squares are, so it stays bettable while any
     * one is free.
     */
    private fun isSelectionHit(session: RouletteSession, selectionId: Int): Boolean {
        return when (selectionId) {
            in COL_WYNAUT..COL_MAKUHITA -> colorRows().all { squareId(it, selectionId) in session.hitSquares }
            in listOf(ROW_ORANGE, ROW_GREEN, ROW_PURPLE) -> pokeColumns().all { squareId(selectionId, it) in session.hitSquares }
            else -> selectionId in session.hitSquares
        }
    }

    private fun isHitInSelection(hit: Int, selectionId: Int): Boolean {
        return when (selectionId) {
            in COL_WYNAUT..COL_MAKUHITA -> colOf(hit) == selectionId
            in listOf(ROW_ORANGE, ROW_GREEN, ROW_PURPLE) -> rowOf(hit) == selectionId
            else -> hit == selectionId
        }
    }

    /**
     * A column (three squares) pays 4, 6 or 12 with zero, one or two of its squares hit, and a row
     * (four squares) pays 3, 4, 6 or 12 with zero to three hit. A single square pays 12, and a
     * fully hit selection pays 0.
     */
    private fun multiplierFor(session: RouletteSession, selectionId: Int): Int {
        val multipliers = intArrayOf(0, 3, 4, 6, 12)
        return when (selectionId) {
            in COL_WYNAUT..COL_MAKUHITA -> {
                val hits = colorRows().count { squareId(it, selectionId) in session.hitSquares }
                if (hits >= 3) 0 else multipliers[hits + 2]
            }

            in listOf(ROW_ORANGE, ROW_GREEN, ROW_PURPLE) -> {
                val hits = pokeColumns().count { squareId(selectionId, it) in session.hitSquares }
                if (hits >= 4) 0 else multipliers[hits + 1]
            }

            else -> if (selectionId in session.hitSquares) 0 else 12
        }
    }

    /**
     * In grid coordinates x 0 is the row-header column and y 0 the column-header row, with the
     * corner (0, 0) unused. The header column cycles rows 1-3 only; elsewhere y wraps over 0-3, so
     * from SQU_GREEN_SKITTY (3, 2) up goes to 8, then COL_SKITTY, then wraps to 18.
     */
    private fun moveVertical(selectionId: Int, delta: Int): Int {
        val (x, y) = coordOf(selectionId)
        if (x == 0) {
            val rows = intArrayOf(1, 2, 3)
            return selectionFrom(0, rows[floorMod(rows.indexOf(y) + delta, rows.size)])
        }
        val rows = intArrayOf(0, 1, 2, 3)
        return selectionFrom(x, rows[floorMod(rows.indexOf(y) + delta, rows.size)])
    }

    /**
     * Same wrap rules on x: the header row cycles columns 1-4, and every other row cycles 0-4,
     * where 0 is the row header.
     */
    private fun moveHorizontal(selectionId: Int, delta: Int): Int {
        val (x, y) = coordOf(selectionId)
        if (y == 0) {
            val cols = intArrayOf(1, 2, 3, 4)
            return selectionFrom(cols[floorMod(cols.indexOf(x) + delta, cols.size)], 0)
        }
        val cols = intArrayOf(0, 1, 2, 3, 4)
        return selectionFrom(cols[floorMod(cols.indexOf(x) + delta, cols.size)], y)
    }

    /**
     * Unknown ids map to (1, 1), the SQU_ORANGE_WYNAUT position.
     */
    private fun coordOf(selectionId: Int): Pair<Int, Int> {
        return when (selectionId) {
            in COL_WYNAUT..COL_MAKUHITA -> Pair(selectionId, 0)
            ROW_ORANGE -> Pair(0, 1)
            ROW_GREEN -> Pair(0, 2)
            ROW_PURPLE -> Pair(0, 3)
            in SQU_ORANGE_WYNAUT..SQU_ORANGE_MAKUHITA -> Pair(colOf(selectionId), 1)
            in SQU_GREEN_WYNAUT..SQU_GREEN_MAKUHITA -> Pair(colOf(selectionId), 2)
            in SQU_PURPLE_WYNAUT..SQU_PURPLE_MAKUHITA -> Pair(colOf(selectionId), 3)
            else -> Pair(1, 1)
        }
    }

    /**
     * Inverse of coordOf with clamping, so out-of-range coordinates still yield a valid id.
     */
    private fun selectionFrom(x: Int, y: Int): Int {
        return if (y == 0) {
            x.coerceIn(1, 4)
        } else if (x == 0) {
            colorRows()[y.coerceIn(1, 3) - 1]
        } else {
            squareId(colorRows()[y.coerceIn(1, 3) - 1], x.coerceIn(1, 4))
        }
    }

    /**
     * Each square id lies within four above its row id, so these ranges decide the row; anything
     * else defaults to ROW_ORANGE.
     */
    private fun rowOf(selectionId: Int): Int {
        return when (selectionId) {
            in SQU_ORANGE_WYNAUT..SQU_ORANGE_MAKUHITA -> ROW_ORANGE
            in SQU_GREEN_WYNAUT..SQU_GREEN_MAKUHITA -> ROW_GREEN
            in SQU_PURPLE_WYNAUT..SQU_PURPLE_MAKUHITA -> ROW_PURPLE
            ROW_ORANGE, ROW_GREEN, ROW_PURPLE -> selectionId
            else -> ROW_ORANGE
        }
    }

    /**
     * Unknown ids default to COL_WYNAUT.
     */
    private fun colOf(selectionId: Int): Int {
        return when (selectionId) {
            SQU_ORANGE_WYNAUT, SQU_GREEN_WYNAUT, SQU_PURPLE_WYNAUT, COL_WYNAUT -> COL_WYNAUT
            SQU_ORANGE_AZURILL, SQU_GREEN_AZURILL, SQU_PURPLE_AZURILL, COL_AZURILL -> COL_AZURILL
            SQU_ORANGE_SKITTY, SQU_GREEN_SKITTY, SQU_PURPLE_SKITTY, COL_SKITTY -> COL_SKITTY
            SQU_ORANGE_MAKUHITA, SQU_GREEN_MAKUHITA, SQU_PURPLE_MAKUHITA, COL_MAKUHITA -> COL_MAKUHITA
            else -> COL_WYNAUT
        }
    }

    private fun squareId(row: Int, col: Int): Int = row + col
    private fun colorRows(): IntArray = intArrayOf(ROW_ORANGE, ROW_GREEN, ROW_PURPLE)
    private fun pokeColumns(): IntArray = intArrayOf(COL_WYNAUT, COL_AZURILL, COL_SKITTY, COL_MAKUHITA)

    private fun getSession(player: ServerPlayer): RouletteSession =
        SessionManager.getOrCreate(player.uuid, SESSION_TYPE)

    /**
     * Starts a new board by clearing hits, ball count, outcome, timers and debug flags. It keeps
     * wheelAngle, totalBallNum and the bet, and recomputes specialMode from the bet.
     */
    private fun enterTableSelect(session: RouletteSession) {
        session.state = STATE_TABLE_SELECT
        session.spinning = false
        // Zero matches no square id, so unused entries never count as hits.
        session.hitSquares = MutableList(BALLS_PER_ROUND) { 0 }
        session.ballNum = 0
        session.selectionId = SQU_ORANGE_WYNAUT
        session.lastSelectionId = SQU_ORANGE_WYNAUT
        session.targetSlot = 0
        session.winningSquare = 0
        session.wonBet = false
        session.score = 0
            session.spinTicks = 0
        session.resultTicks = 0
        session.unstickTicks = 0
        session.ballStuck = false
        session.useTaillow = false
        session.debug.reset()
        session.specialMode = session.bet != LEFT_TABLE_BET
        session.message = "SELECT TABLE"
    }

    /**
     * Any ball already played on the board, or a ball in motion or on its result, makes a round
     * that open must not reset.
     */
    private fun hasActiveRound(session: RouletteSession): Boolean {
        return session.spinning || session.ballNum > 0 ||
            session.state == STATE_SPINNING || session.state == STATE_UNSTICK ||
            session.state == STATE_RESULT
    }

    /**
     * Left bet first, then the right or service-day bet, each clamped to 1..999,999,999; distinct
     * collapses equal bets to one entry, which selectTable and adjustBet then treat as a single
     * table.
     */
    private fun betOptions(session: RouletteSession): IntArray {
        val rightBet = if (session.serviceDay) SERVICE_DAY_RIGHT_TABLE_BET else RIGHT_TABLE_BET
        return intArrayOf(LEFT_TABLE_BET, rightBet)
            .map { it.coerceIn(1, 999_999_999) }
            .distinct()
            .toIntArray()
    }

    /**
     * Day numbers start at 1 from overworld dayTime at 24,000 ticks per day; dayTime 150,000 gives
     * floorDiv 6, day 7, a service day.
     */
    private fun isServiceDay(player: ServerPlayer): Boolean {
        val dayTime = player.server.overworld().dayTime
        val dayNumber = Math.floorDiv(dayTime, 24_000L) + 1L
        return dayNumber % SERVICE_DAY_PERIOD_DAYS == 0L
    }

    /**
     * Sends the full session snapshot. The multiplier is recomputed from hitSquares for the
     * current selection instead of being read from session.multiplier. messageOverride replaces
     * only the sent message, not the stored one.
     */
    private fun sendState(player: ServerPlayer, messageOverride: String? = null) {
        val session = getSession(player)
        session.specialMode = session.bet != LEFT_TABLE_BET
        val coins = CoinEconomy.countArcadeCoins(player)
        NetworkManager.sendToPlayer(
            player,
            RouletteStatePacket(
                coins = coins,
                bet = session.bet,
                leftBet = LEFT_TABLE_BET,
                rightBet = if (session.serviceDay) SERVICE_DAY_RIGHT_TABLE_BET else RIGHT_TABLE_BET,
                specialMode = session.specialMode,
                serviceDay = session.serviceDay,
                state = session.state,
                selectionId = session.selectionId,
                hitSquares = session.hitSquares,
                ballNum = session.ballNum,
                wheelAngle = session.wheelAngle,
                ballAngle = session.ballAngle,
                ballDistance = session.ballDistance,
                targetSlot = session.targetSlot,
                winningSquare = session.winningSquare,
                wonBet = session.wonBet,
                multiplier = multiplierFor(session, session.selectionId),
                score = session.score,
                spinTicks = session.spinTicks,
                resultTicks = session.resultTicks,
                ballStuck = session.ballStuck,
                useTaillow = session.useTaillow,
                stuckSlot = session.stuckSlot,
                unstickTicks = session.unstickTicks,
                message = messageOverride ?: session.message
            )
        )
    }

    /**
     * Non-negative remainder for a positive mod, unlike %: floorMod(-1, 360) is 359.
     */
    private fun floorMod(x: Int, mod: Int): Int = ((x % mod) + mod) % mod
}
