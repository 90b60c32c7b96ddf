/*
 * Runs a three-reel slot machine on the server for each player: it takes client button actions,
 * charges and pays arcade coins, decides where each reel stops, scores the lines and runs the Reel
 * Time bonus mode. handleAction routes each action by session state. A bet leads to startSpin,
 * which either opens Reel Time or randomizes the reels and draws a machine bias. Each A press then
 * goes to stopCurrentReel, which works out where the reel is, asks decideStop for extra turns and,
 * after the third reel, calls finishRound to score and pay. All state lives in the
 * SlotMachineSession from SessionManager, and every change is pushed with sendState while tickAll
 * sends periodic reel sync packets. Reel 1's decision writes slotWinnerRows and biasSymbol, which
 * reels 2 and 3 read, so the reels must stop in the order 0, 1, 2.
 */
package com.talvario.cobblemonminigames.games.slotmachine

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.ArcadeGameRegistry
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.slotmachine.debug.SlotMachineDebugActions
import com.talvario.cobblemonminigames.games.slotmachine.network.OpenSlotMachinePacket
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineReelSyncPacket
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineStatePacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds
import dev.architectury.networking.NetworkManager
import kotlin.random.Random
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/**
 * Keeps no mutable fields of its own, only constants, lookup tables and helpers; every per-player
 * value lives in the SlotMachineSession returned by getSession.
 */
object SlotMachineController {
    /**
     * Session type built from the SlotMachineSession constructor; getSession and tickAll both pass
     * it to SessionManager so they resolve the same per-player session.
     */
    private val SESSION_TYPE = SessionType(::SlotMachineSession)

    /**
     * Action codes matched in handleAction. In normal play an unmatched code does nothing, it is
     * ignored while the info panel is open, and during Reel Time it only resends state.
     */
    private const val ACTION_BET_ONE = 0
    private const val ACTION_BET_MAX = 1
    private const val ACTION_A_BUTTON = 2
    private const val ACTION_B_BUTTON = 3
    private const val ACTION_SELECT = 4
    /**
     * Handled only in the Reel Time branch of handleAction, where it ends the scene through
     * completeReelTime.
     */
    private const val ACTION_REEL_TIME_COMPLETE = 7

    /**
     * Also serves as the reel count: reel loops run over 0 until MAX_BET, and the last reel index
     * MAX_BET - 1 ends the round.
     */
    private const val MAX_BET = 3
    /**
     * Reel speeds in pixels per tick, multiplied by elapsed ticks in serverReelTapeOffset. With
     * 24-pixel symbols, normal speed passes one symbol every 3 ticks, half speed one every 6 and
     * quarter speed one every 12.
     */
    private const val REEL_NORMAL_SPEED_PIXELS = 8
    private const val REEL_HALF_SPEED_PIXELS = 4
    private const val REEL_QUARTER_SPEED_PIXELS = 2
    private const val REEL_SYMBOL_HEIGHT = 24
    private const val SLOT_MACHINE_ID = 3
    /**
     * Largest number of extra symbols the reel-stop searches add to a stop; each search tries up
     * to 4 turns.
     */
    private const val MAX_EXTRA_TURNS = 4
    /**
     * Converts the connection latency from milliseconds into ticks; the rewind is capped at 6
     * ticks, which is 300 ms.
     */
    private const val MS_PER_TICK = 50
    private const val MAX_LATENCY_REWIND_TICKS = 6L
    /**
     * tickAll sends a reel sync only on every second server tick.
     */
    private const val REEL_SYNC_INTERVAL_TICKS = 2

    // Machine bias bits.
    private const val NO_BIAS_TURN_GUARD = 64
    /**
     * Bits 0 to 4 are the regular biases and bits 6 and 7 the seven biases; biasSymbolOf maps a
     * bit index to the entry of BIAS_SYMBOLS with the same index.
     */
    private const val BIAS_REPLAY = 1 shl 0
    private const val BIAS_CHERRY = 1 shl 1
    private const val BIAS_LOTAD = 1 shl 2
    private const val BIAS_AZURILL = 1 shl 3
    private const val BIAS_POWER = 1 shl 4
    private const val BIAS_MIXED_7 = 1 shl 6
    private const val BIAS_STRAIGHT_7 = 1 shl 7
    /**
     * startSpin carries these bits over to the next spin, drawMachineBias draws nothing new while
     * one is set, and a bonus in finishRound clears them.
     */
    private const val BIAS_SEVEN_MASK = BIAS_MIXED_7 or BIAS_STRAIGHT_7
    /**
     * Symbol ids as stored in reelStrips and compared by match and the reel-stop searches.
     */
    private const val SYM_RED7 = 0
    private const val SYM_BLUE7 = 1
    private const val SYM_AZURILL = 2
    private const val SYM_LOTAD = 3
    private const val SYM_CHERRY = 4
    private const val SYM_POWER = 5
    private const val SYM_REPLAY = 6
    /**
     * Indexed by bias bit position. BIAS_LOTAD is bit 2, so index 2 gives SYM_LOTAD; indices 5 to
     * 7 give SYM_RED7, and for the seven biases biasReel1 then accepts either color.
     */
    private val BIAS_SYMBOLS = intArrayOf(
        SYM_REPLAY,
        SYM_CHERRY,
        SYM_LOTAD,
        SYM_AZURILL,
        SYM_POWER,
        SYM_RED7,
        SYM_RED7,
        SYM_RED7
    )
    /**
     * Chance out of 256 that drawMachineBias tries a seven bias. The row is SLOT_MACHINE_ID and
     * the column is bet - 1, so row 3 with a three-coin bet gives 14/256.
     */
    private val SPECIAL_DRAW_ODDS = arrayOf(
        intArrayOf(1, 1, 12),
        intArrayOf(1, 1, 14),
        intArrayOf(2, 2, 14),
        intArrayOf(2, 2, 14),
        intArrayOf(2, 3, 16),
        intArrayOf(3, 3, 16)
    )
    /**
     * Row 0 is the straight-seven chance and row 1 the mixed-seven chance, both out of 256 and
     * read at column SLOT_MACHINE_ID. Column 3 gives 40/256, then 25/256 if that roll fails.
     */
    private val SEVEN_BIAS_PROBABILITIES = arrayOf(
        intArrayOf(25, 25, 30, 40, 40, 50),
        intArrayOf(25, 25, 30, 25, 25, 30)
    )
    /**
     * Rows follow the order of REGULAR_BIAS_BITS. trySelectRegularBias rolls them in row order and
     * stops at the first success, so at column 3 the power bias is tried at 20/256 before azurill
     * gets its 18/256.
     */
    private val REGULAR_BIAS_PROBABILITIES = arrayOf(
        intArrayOf(20, 25, 25, 20, 25, 25),
        intArrayOf(12, 15, 15, 18, 19, 22),
        intArrayOf(25, 25, 25, 30, 30, 40),
        intArrayOf(25, 25, 20, 20, 15, 15),
        intArrayOf(40, 40, 35, 35, 40, 40)
    )
    private val REGULAR_BIAS_BITS = intArrayOf(
        BIAS_POWER,
        BIAS_AZURILL,
        BIAS_LOTAD,
        BIAS_CHERRY,
        BIAS_REPLAY
    )

    // Reel Time tables are indexed by bolt count, 0..MAX_PIKA_POWER_BOLTS.
    private const val MAX_PIKA_POWER_BOLTS = 16
    /**
     * Chance out of 256 that startSpin opens Reel Time instead of a spin, indexed by bolt count. 4
     * bolts give 16/256, and 16 bolts give 256/256, which always succeeds because nextInt(256)
     * stays below 256.
     */
    private val REEL_TIME_TRIGGER_ODDS = intArrayOf(
        0, 4, 8, 12, 16, 24, 32, 40,
        52, 64, 80, 96, 112, 144, 176, 208, 256
    )
    /**
     * Row 0 is the chance out of 256 of drawing no Reel Time spins, and row n for n from 1 to 5 is
     * the chance of drawing n spins, rolled from 5 down to 1; columns are bolt counts. At 3 bolts
     * the draw gives nothing at 80/256, then tries 5 spins at 1/256 and so on down to 1 spin at
     * 150/256.
     */
    private val REEL_TIME_PROBABILITIES_NORMAL = arrayOf(
        intArrayOf(243, 243, 243, 80, 80, 80, 80, 40, 40, 40, 40, 40, 40, 5, 5, 5, 5),
        intArrayOf(5, 5, 5, 150, 150, 150, 150, 130, 130, 130, 130, 130, 130, 100, 100, 100, 5),
        intArrayOf(4, 4, 4, 20, 20, 20, 20, 80, 80, 80, 80, 80, 80, 100, 100, 100, 40),
        intArrayOf(2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 45, 45, 45, 100),
        intArrayOf(1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 100),
        intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6)
    )
    /**
     * Same layout as the normal table, used instead while luckyGame is set.
     */
    private val REEL_TIME_PROBABILITIES_LUCKY = arrayOf(
        intArrayOf(243, 243, 243, 200, 200, 200, 200, 160, 160, 160, 160, 160, 160, 70, 70, 70, 5),
        intArrayOf(5, 5, 5, 25, 25, 25, 25, 5, 5, 5, 5, 5, 5, 2, 2, 2, 6),
        intArrayOf(4, 4, 4, 25, 25, 25, 25, 30, 30, 30, 30, 30, 30, 40, 40, 40, 35),
        intArrayOf(2, 2, 2, 3, 3, 3, 3, 30, 30, 30, 30, 30, 30, 100, 100, 100, 50),
        intArrayOf(1, 1, 1, 2, 2, 2, 2, 30, 30, 30, 30, 30, 30, 40, 40, 40, 100),
        intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 60)
    )
    /**
     * Rows are the loss tiers from reelTimeSpeed. Column 0 is the percent chance of half speed and
     * column 1 the base percent chance of quarter speed.
     */
    private val REEL_TIME_SPEED_PROBABILITIES = arrayOf(
        intArrayOf(10, 5),
        intArrayOf(10, 10),
        intArrayOf(10, 15),
        intArrayOf(10, 25),
        intArrayOf(10, 35)
    )
    /**
     * Added to the quarter-speed chance, indexed by the Reel Time spins already used and clamped
     * to the last entry, so later spins of one Reel Time run are slowed more often.
     */
    private val QUARTER_SPEED_PROBABILITY_BOOST = intArrayOf(0, 5, 10, 15, 20)

    /**
     * Shows the machine to the player unless the slot machine is disabled in the registry; the
     * session is created on first use and kept across openings.
     */
    fun open(player: ServerPlayer) {
        if (!ArcadeGameRegistry.isEnabled(ArcadeGame.SLOT_MACHINE)) {
            return
        }
        val session = getSession(player)
        // A stored QUIT message is swapped for the bet prompt and the info panel closed, so
        // reopening starts at the bet screen.
        if (session.message == "QUIT") {
            session.message = "INSERT BET"
            session.infoOpen = false
        }
        // Any open container is closed before the open packet goes out, and the state follows so
        // the screen draws the current session.
        player.closeContainer()
        NetworkManager.sendToPlayer(player, OpenSlotMachinePacket())
        sendState(player)
    }

    /**
     * Routes a client action by session state, in priority order: debug actions, then Reel Time,
     * then the info panel, then normal play. value is only read by the B button, as the Reel Time
     * scene tick.
     */
    fun handleAction(player: ServerPlayer, action: Int, value: Int) {
        val session = getSession(player)
        // A debug action that is consumed still gets a state update, and nothing else runs.
        if (SlotMachineDebugActions.handle(action, player, session, MAX_PIKA_POWER_BOLTS)) {
            sendState(player)
            return
        }
        // While the Reel Time scene plays, only quitting and completing are honored; anything else
        // just resends state so the client resyncs.
        if (session.reelTimeActive) {
            when (action) {
                ACTION_B_BUTTON -> bButton(player, value)
                ACTION_REEL_TIME_COMPLETE -> completeReelTime(player, session)
                else -> sendState(player)
            }
            return
        }
        // The info panel swallows every action except B and select, which close it.
        if (session.infoOpen) {
            when (action) {
                ACTION_B_BUTTON, ACTION_SELECT -> {
                    session.infoOpen = false
                    ArcadeSounds.play(player, ModSounds.ACTION_BUTTON.get())
                    sendState(player)
                }
                else -> Unit
            }
            return
        }

        when (action) {
            ACTION_BET_ONE -> betOne(player)
            ACTION_BET_MAX -> betMax(player)
            ACTION_A_BUTTON -> aButton(player)
            ACTION_B_BUTTON -> bButton(player, value)
            ACTION_SELECT -> selectButton(player)
        }
    }

    /**
     * Adds one coin to the bet. skipWinBlink runs first so that pressing bet while a win is shown
     * clears it: score and bet drop to 0, and the checks below then let a new bet start at 1.
     */
    private fun betOne(player: ServerPlayer) {
        val session = getSession(player)
        skipWinBlink(session)
        if (session.spinning || session.reelTimeActive || session.score > 0) {
            return
        }
        // At the cap nothing is charged; only the message changes.
        if (session.bet >= MAX_BET) {
            session.message = "MAX BET"
            sendState(player)
            return
        }

        // The coin is charged before the bet grows, so a failed charge leaves the bet and line
        // mask unchanged.
        if (!consumeArcadeCoin(player)) {
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get())
            session.message = "NO COINS"
            sendState(player)
            return
        }

        session.bet++
        session.lineMask = activeLineMask(session.bet)
        session.message = "BET ${session.bet}"
        ArcadeSounds.play(player, ModSounds.SLOT_BET.get())
        sendState(player)
    }

    /**
     * Fills the bet to three coins, charging one coin per step, and spins only when the bet is
     * full. Example: a bet of 1 with coins for only one more step gives consumed 1, bet 2, message
     * NEED 3 COINS and no spin.
     */
    private fun betMax(player: ServerPlayer) {
        val session = getSession(player)
        skipWinBlink(session)
        if (session.spinning || session.reelTimeActive || session.score > 0) {
            return
        }
        var consumed = 0
        while (session.bet < MAX_BET && consumeArcadeCoin(player)) {
            session.bet++
            consumed++
        }
        // A bet already at 3 skips the loop with consumed 0 and still spins, because the NO COINS
        // branch needs a bet below the cap.
        if (consumed == 0 && session.bet < MAX_BET) {
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get())
            session.message = "NO COINS"
            sendState(player)
            return
        }
        session.lineMask = activeLineMask(session.bet)
        session.message = if (session.bet == MAX_BET) "MAX BET" else "NEED 3 COINS"
        if (session.bet == MAX_BET) {
            startSpin(player, session)
        } else {
            ArcadeSounds.play(player, ModSounds.SLOT_BET.get())
            sendState(player)
        }
    }

    /**
     * The checks run in order: a shown win is dismissed first, then a spinning machine stops its
     * current reel, and only an idle machine with a bet starts a spin.
     */
    private fun aButton(player: ServerPlayer) {
        val session = getSession(player)
        if (session.reelTimeActive) {
            sendState(player)
            return
        }
        // After a win the first A press only clears it; the bet drops to 0, so the next spin needs
        // a new bet.
        if (session.score > 0) {
            resetAwardedWin(session, "INSERT BET")
            sendState(player)
            return
        }
        if (session.spinning) {
            stopCurrentReel(player, session)
            return
        }
        if (session.bet <= 0) {
            session.message = "INSERT BET"
            sendState(player)
            return
        }
        // Coins were charged while betting, so this call charges nothing. After a REPLAY result
        // the bet is still set and the score is 0, which gives a spin without a new charge.
        startSpin(player, session)
    }

    /**
     * Quits the machine. Whether to reset is decided before any field changes, and the reset runs
     * only after the final state has been sent.
     */
    private fun bButton(player: ServerPlayer, sceneTicks: Int = 0) {
        val session = getSession(player)
        val resetAfterClose = shouldResetOnClose(session)
        if (session.reelTimeActive) {
            // The client's scene tick, floored at 0, is stored and goes back out in the state
            // packet below.
            session.reelTimeSceneTicks = sceneTicks.coerceAtLeast(0)
        }
        session.infoOpen = false
        SessionManager.deactivateGame(player, ArcadeGame.SLOT_MACHINE)
        // QUIT is only sent in this packet, not stored in the session.
        sendState(player, messageOverride = "QUIT")
        if (resetAfterClose) {
            session.reset()
        }
    }

    /**
     * Ends the Reel Time scene. A nonzero draw arms that many Reel Time spins and resets the used
     * count. A zero draw goes back to the bet prompt with the bolts kept, since startSpin clears
     * them only on a nonzero draw.
     */
    private fun completeReelTime(player: ServerPlayer, session: SlotMachineSession) {
        session.reelTimeActive = false
        session.reelTimeSceneTicks = 0
        if (session.reelTimeDraw > 0) {
            session.reelTimeSpinsLeft = session.reelTimeDraw
            session.reelTimeSpinsUsed = 0
        }
        MiniGamesArcade.LOGGER.info(
            "SlotMachine Reel Time resolved: player=${player.name.string}, draw=${session.reelTimeDraw}, spinsLeft=${session.reelTimeSpinsLeft}, bolts=${session.pikaPowerBolts}"
        )
        if (session.reelTimeDraw > 0) {
            session.message = "REEL TIME"
            ArcadeSounds.play(player, ModSounds.ENABLED_BUTTON.get())
            sendState(player)
            return
        }
        session.message = "INSERT BET"
        sendState(player)
    }

    /**
     * Opens the info panel, which handleAction then keeps open until B or select; ignored mid-spin
     * and during Reel Time.
     */
    private fun selectButton(player: ServerPlayer) {
        val session = getSession(player)
        if (session.spinning || session.reelTimeActive) {
            return
        }
        session.infoOpen = true
        ArcadeSounds.play(player, ModSounds.ACTION_BUTTON.get())
        sendState(player)
    }

    /**
     * Starts a round from a bet that was already charged; passing false for openReelTime skips the
     * Reel Time roll.
     */
    private fun startSpin(player: ServerPlayer, session: SlotMachineSession, openReelTime: Boolean = true) {
        // Reel Time may open instead of a normal spin before reel motion begins.
        if (openReelTime && shouldOpenReelTime(session)) {
            // The draw is made now and bolts are spent only when it yields spins. The reels stay
            // still until completeReelTime and a later startSpin.
            session.reelTimeActive = true
            session.reelTimeDraw = drawReelTimeSpins(session)
            session.reelTimeSceneTicks = 0
            if (session.reelTimeDraw > 0) {
                session.pikaPowerBolts = 0
            }
            session.spinning = false
            session.infoOpen = false
            session.score = 0
            session.stoppedMask = 0
            session.lineMask = activeLineMask(session.bet)
            session.message = "REEL TIME"
            MiniGamesArcade.LOGGER.info(
                "SlotMachine Reel Time opened: player=${player.name.string}, bolts=${session.pikaPowerBolts}, lucky=${session.luckyGame}, draw=${session.reelTimeDraw}"
            )
            sendState(player)
            return
        }

        // A normal spin clears the previous result and records the overworld game time, which
        // spinElapsedTicks uses to find where each reel is when it is stopped.
        session.spinning = true
        session.infoOpen = false
        session.score = 0
        session.stoppedMask = 0
        session.currentReel = 0
        session.lineMask = activeLineMask(session.bet)
        // Reel Time spins use a random slower speed; every other spin runs at normal speed.
        session.reelSpeedPixels = if (session.reelTimeSpinsLeft > 0) reelTimeSpeed(session) else REEL_NORMAL_SPEED_PIXELS
        session.spinStartGameTime = player.server.overworld().gameTime
        // Row 0 means no winner row has been chosen; the reel-stop decisions fill these in reel
        // order.
        session.slotWinnerRows = intArrayOf(0, 0, 0)
        session.slotReelExtraTurns = intArrayOf(0, 0, 0)
        session.biasSymbol = SYM_RED7
        // Outside Reel Time only the pending seven bits are kept and a new bias may be drawn. Reel
        // Time spins run with no bias at all, which also drops a pending seven bias.
        if (session.reelTimeSpinsLeft == 0) {
            session.machineBias = session.machineBias and BIAS_SEVEN_MASK
            drawMachineBias(session)
        } else {
            session.machineBias = 0
        }
        // Bias steering is only attempted when a bias was drawn for this spin.
        session.didNotFailBias = session.machineBias != 0
        session.message = "STOP REEL"
        // Each reel starts at a random strip index; reels holds the symbol in row 2, the middle
        // row.
        for (reel in 0 until MAX_BET) {
            session.reelPositions[reel] = Random.nextInt(reelStrips[reel].size)
            session.reels[reel] = symbolAt(reel, session.reelPositions[reel], 2)
        }
        ArcadeSounds.play(player, ModSounds.ENABLED_BUTTON.get())
        sendState(player)
    }

    /**
     * Stops the reel named by currentReel. The stop is where the reel is on screen, rewound by the
     * player's latency and snapped to a symbol, then moved back by the extra turns from
     * decideStop. Subtracting i turns moves the symbol at offset k down to row k + i.
     */
    private fun stopCurrentReel(player: ServerPlayer, session: SlotMachineSession) {
        val reel = session.currentReel
        // Guards against an index outside the three reels.
        if (reel !in 0 until MAX_BET) {
            return
        }
        session.stoppedMask = session.stoppedMask or (1 shl reel)
        val stopBase = serverSnappedReelPosition(
            reel,
            session.reelPositions[reel],
            (spinElapsedTicks(player, session) - latencyRewindTicks(player)).coerceAtLeast(0L),
            session.reelSpeedPixels
        )
        // During Reel Time the reel stops exactly where the player pressed; otherwise decideStop
        // may add turns.
        val extraTurns = if (session.reelTimeSpinsLeft > 0) {
            0
        } else {
            decideStop(session, reel, stopBase)
        }
        session.slotReelExtraTurns[reel] = extraTurns
        // Example: stopBase 14 with 2 extra turns on a 21-symbol strip stops at 12; stopBase 1
        // with 3 turns wraps round to 19.
        val stopPosition = floorMod(stopBase - extraTurns, reelStrips[reel].size)
        session.reelPositions[reel] = stopPosition
        session.reels[reel] = symbolAt(reel, session.reelPositions[reel], 2)

        // The third reel ends the round; for the first two reels currentReel advances while the
        // remaining reels keep spinning.
        if (reel == MAX_BET - 1) {
            finishRound(player, session)
        } else {
            session.currentReel++
            session.message = "STOP REEL"
            sendState(player)
        }
    }

    /**
     * Scores the stopped reels and applies the result to the bias bits, the Reel Time counters,
     * the coin tally, the bolts and the lucky flag, then pays out or records the loss.
     */
    private fun finishRound(player: ServerPlayer, session: SlotMachineSession) {
        session.spinning = false
        val result = checkMatches(player, session)
        if (result.bigBonus || result.regularBonus) {
            // A bonus clears any pending seven bias.
            session.machineBias = session.machineBias and BIAS_SEVEN_MASK.inv()
        }
        // Each finished Reel Time spin uses one of the drawn spins; reelTimeSpeed reads the used
        // count on the next spin.
        if (session.reelTimeSpinsLeft > 0) {
            session.reelTimeSpinsLeft--
            session.reelTimeSpinsUsed++
        }
        session.score = result.score
        session.lineMask = result.lineMask

        if (result.score > 0) {
            // netCoinLoss nets wins against losses and never drops below 0; reelTimeSpeed uses it
            // to pick a loss tier.
            session.netCoinLoss = (session.netCoinLoss - result.score).coerceAtLeast(0)
        }

        // A power line adds one bolt, up to the cap.
        if (result.power && session.pikaPowerBolts < MAX_PIKA_POWER_BOLTS) {
            session.pikaPowerBolts++
            MiniGamesArcade.LOGGER.info("SlotMachine Pika Power: player=${player.name.string}, bolts=${session.pikaPowerBolts}")
        }

        // A seven bonus ends any Reel Time; a blue seven makes the next game lucky.
        if (result.bigBonus) {
            // luckyGame is only written here: it is set when a counted line was three blue sevens
            // and cleared by any other seven bonus.
            session.reelTimeSpinsLeft = 0
            session.reelTimeSpinsUsed = 0
            session.luckyGame = result.blueSeven
        }

        // A match keeps the bet and lineMask for display. If it paid nothing, as with a lone
        // replay line, score stays 0 and the next A press spins again without a charge; if it
        // paid, the next A or bet press clears it.
        if (result.matched) {
            session.message = when {
                result.bigBonus -> "BONUS!"
                result.regularBonus -> "BONUS!"
                result.replay -> "REPLAY"
                else -> "WIN!"
            }
            if (result.score > 0) {
                // The payout is capped at 999,999,999 coins.
                val payout = result.score.coerceAtMost(999_999_999)
                CoinEconomy.giveArcadeCoins(player, payout)
                MiniGamesArcade.LOGGER.info("SlotMachine payout: player=${player.name.string}, score=${result.score}, payout=$payout")
            }
            sendState(player)
            return
        }

        // The loss is bet times coin cost, computed in Long and capped before narrowing; bet 3 at
        // cost 5 adds 15 to netCoinLoss. Bet and lineMask are cleared, so the next spin needs a
        // new bet.
        val lostBet = (session.bet.toLong() * DefaultConfig.slotMachineCoinToPlay)
            .coerceAtMost(999_999_999L)
            .toInt()
        session.bet = 0
        session.lineMask = 0
        session.netCoinLoss = (session.netCoinLoss + lostBet).coerceAtMost(999_999_999)
        session.message = "LOSE"
        sendState(player)
    }

    /**
     * Clears a shown win and returns the bet it had, or 0 when no win is shown.
     */
    private fun skipWinBlink(session: SlotMachineSession): Int {
        if (session.score <= 0) return 0
        val repeatedBet = session.bet
        resetAwardedWin(session, "INSERT BET")
        return repeatedBet
    }

    private fun resetAwardedWin(session: SlotMachineSession, message: String) {
        session.score = 0
        session.bet = 0
        session.lineMask = 0
        session.message = message
    }

    /**
     * A shown win or loss is cleared when the player quits; a bet being built or a spin in
     * progress is kept.
     */
    private fun shouldResetOnClose(session: SlotMachineSession): Boolean {
        return session.score > 0 || session.message == "LOSE"
    }

    /**
     * Scores every line the bet activates, ORing the bit of each lit line into lineMask. Example
     * at bet 3 with a cherry on reel 1's top row and no other match: the top line pays 4, and the
     * nwse diagonal, which starts on the same cell, is lit but pays 0, giving score 4 and lineMask
     * 9.
     */
    private fun checkMatches(player: ServerPlayer, session: SlotMachineSession): MatchResult {
        var score = 0
        var lineMask = 0
        var matched = false
        var replay = false
        var jackpot = false
        var bigBonus = false
        var regularBonus = false
        var blueSeven = false
        var power = false

        // A cherry pays 2 on the middle line and 4 on top or bottom. Every other match pays its
        // enum score, and the line is logged whether it counted or not.
        fun addLine(
            mask: Int,
            lineName: String,
            a: Int,
            b: Int,
            c: Int,
            cherryTopBottom: Boolean = false,
            ignoreCherryLine: Boolean = false
        ) {
            val match = match(a, b, c)
            if (match == Match.NONE) return
            val linePayout = when {
                ignoreCherryLine && match == Match.CHERRY -> 0
                cherryTopBottom && match == Match.CHERRY -> 4
                else -> match.score
            }
            val countsAsMatch = !ignoreCherryLine || match != Match.CHERRY
            lineMask = lineMask or mask
            if (countsAsMatch) {
                matched = true
                replay = replay || match == Match.REPLAY
                power = power || match == Match.POWER
                jackpot = jackpot || match == Match.MIXED_7 || match == Match.RED_7 || match == Match.BLUE_7
                bigBonus = bigBonus || match == Match.RED_7 || match == Match.BLUE_7
                regularBonus = regularBonus || match == Match.MIXED_7
                blueSeven = blueSeven || match == Match.BLUE_7
                score += linePayout
            }
            logWinLine(player, session.bet, lineName, a, b, c, match, linePayout, countsAsMatch)
        }

        // visible takes the row, then the reel; rows 1, 2 and 3 are top, middle and bottom.
        addLine(2, "middle", visible(session, 2, 0), visible(session, 2, 1), visible(session, 2, 2))
        if (session.bet > 1) {
            addLine(
                1, "top",
                visible(session, 1, 0), visible(session, 1, 1), visible(session, 1, 2),
                cherryTopBottom = true
            )
            addLine(
                4, "bottom",
                visible(session, 3, 0), visible(session, 3, 1), visible(session, 3, 2),
                cherryTopBottom = true
            )
        }
        if (session.bet > 2) {
            // Cherries on diagonals only light the line; they neither pay nor count as a match.
            addLine(8, "nwse", visible(session, 1, 0), visible(session, 2, 1), visible(session, 3, 2), ignoreCherryLine = true)
            addLine(16, "nesw", visible(session, 3, 0), visible(session, 2, 1), visible(session, 1, 2), ignoreCherryLine = true)
        }
        return MatchResult(score, lineMask, jackpot, replay, power, matched, bigBonus, regularBonus, blueSeven)
    }

    private fun logWinLine(
        player: ServerPlayer,
        bet: Int,
        lineName: String,
        a: Int,
        b: Int,
        c: Int,
        match: Match,
        score: Int,
        countsAsMatch: Boolean
    ) {
        MiniGamesArcade.LOGGER.info(
            "SlotMachine line win: player=${player.name.string}, bet=$bet, line=$lineName, symbols=[${symbolName(a)}, ${symbolName(b)}, ${symbolName(c)}], match=$match, score=$score, counted=$countsAsMatch"
        )
    }

    private fun symbolName(symbolId: Int): String {
        return EmeraldSlotSymbol.fromId(symbolId).name
    }

    /**
     * Three equal ids map to that symbol's match, so red-red-red is RED_7 before the mixed checks
     * run. MIXED_7 needs two sevens of one color on reels 1 and 2 and the other color on reel 3.
     * Otherwise a cherry on reel 1 alone is CHERRY, whatever reels 2 and 3 show.
     */
    private fun match(a: Int, b: Int, c: Int): Match {
        if (a == b && a == c) {
            return when (EmeraldSlotSymbol.fromId(a)) {
                EmeraldSlotSymbol.RED_SEVEN -> Match.RED_7
                EmeraldSlotSymbol.BLUE_SEVEN -> Match.BLUE_7
                EmeraldSlotSymbol.AZURILL -> Match.AZURILL
                EmeraldSlotSymbol.LOTAD -> Match.LOTAD
                EmeraldSlotSymbol.CHERRY -> Match.CHERRY
                EmeraldSlotSymbol.POWER -> Match.POWER
                EmeraldSlotSymbol.REPLAY -> Match.REPLAY
            }
        }
        if (a == SYM_RED7 && b == SYM_RED7 && c == SYM_BLUE7) return Match.MIXED_7
        if (a == SYM_BLUE7 && b == SYM_BLUE7 && c == SYM_RED7) return Match.MIXED_7
        if (a == EmeraldSlotSymbol.CHERRY.ordinal) return Match.CHERRY
        return Match.NONE
    }

    private fun visible(session: SlotMachineSession, row: Int, reel: Int): Int {
        return symbolAt(reel, session.reelPositions[reel], row)
    }

    /**
     * Row is an offset from the reel's position, wrapped round the strip. Offsets 1 to 3 are the
     * visible rows, and the stop searches also pass offsets outside that range, including negative
     * ones.
     */
    private fun symbolAt(reel: Int, position: Int, row: Int): Int {
        val strip = reelStrips[reel]
        return strip[floorMod(position + row, strip.size)]
    }

    // Symbol strips of the three reels.
    private val reelStrips = arrayOf(
        intArrayOf(0, 4, 2, 6, 5, 3, 1, 3, 4, 5, 6, 2, 0, 5, 3, 6, 2, 1, 5, 3, 6),
        intArrayOf(0, 4, 6, 3, 2, 4, 6, 5, 5, 3, 1, 3, 6, 4, 2, 3, 6, 4, 3, 6, 4),
        intArrayOf(0, 5, 1, 6, 3, 2, 6, 3, 5, 2, 6, 3, 2, 5, 6, 3, 2, 5, 6, 3, 4)
    )

    /**
     * Rounds the tape offset up to the next symbol boundary, so the reel stops on a symbol still
     * to come instead of backing up. Example: offset 152 has remainder 8 and rounds to 168, which
     * is 7 symbols, so the position is 21 - 7 = 14.
     */
    private fun serverSnappedReelPosition(
        reel: Int,
        initialPosition: Int,
        elapsedTicks: Long,
        speedPixels: Int
    ): Int {
        val tapeOffset = serverReelTapeOffset(reel, initialPosition, elapsedTicks, speedPixels)
        val alignedOffset = if (tapeOffset % REEL_SYMBOL_HEIGHT == 0) {
            tapeOffset
        } else {
            tapeOffset + REEL_SYMBOL_HEIGHT - (tapeOffset % REEL_SYMBOL_HEIGHT)
        }
        return reelPositionFromTapeOffset(reel, alignedOffset)
    }

    /**
     * Gives the tape's pixel offset after elapsedTicks at speedPixels. A 21-symbol strip is 504
     * pixels; position 18 starts at offset 504 - 432 = 72, and 10 ticks at 8 pixels add 80, giving
     * 152, so the position falls from 18 to 14. The motion is reduced modulo the tape in Long
     * before the narrowing to Int.
     */
    private fun serverReelTapeOffset(
        reel: Int,
        initialPosition: Int,
        elapsedTicks: Long,
        speedPixels: Int
    ): Int {
        val stripSize = reelStrips[reel].size
        val tapeHeight = stripSize * REEL_SYMBOL_HEIGHT
        val base = floorMod(tapeHeight - initialPosition * REEL_SYMBOL_HEIGHT, tapeHeight)
        val motion = (elapsedTicks * speedPixels % tapeHeight).toInt()
        return floorMod(base + motion, tapeHeight)
    }

    /**
     * Ticks since startSpin on the overworld clock, floored at 0.
     */
    private fun spinElapsedTicks(player: ServerPlayer, session: SlotMachineSession): Long {
        return (player.server.overworld().gameTime - session.spinStartGameTime).coerceAtLeast(0L)
    }

    // Converts the player's ping to server ticks, capped to limit how far a stop is rewound.
    private fun latencyRewindTicks(player: ServerPlayer): Long {
        // Latency is rounded to the nearest tick: 120 ms gives (120 + 25) / 50 = 2 ticks, and 400
        // ms gives 8, which is capped to 6.
        return ((player.connection.latency() + (MS_PER_TICK / 2)) / MS_PER_TICK)
            .toLong()
            .coerceIn(0L, MAX_LATENCY_REWIND_TICKS)
    }

    /**
     * Pushes the elapsed spin ticks to each player whose reels are still moving, on every second
     * server tick. SessionManager.get is used so that no session is created for other players.
     */
    fun tickAll(server: MinecraftServer) {
        if (server.tickCount % REEL_SYNC_INTERVAL_TICKS != 0) return
        for (player in server.playerList.players) {
            val session = SessionManager.get(player.uuid, SESSION_TYPE) ?: continue
            // A stoppedMask of 0b111 means all three reels have stopped.
            if (!session.spinning || session.stoppedMask == 0b111) continue
            NetworkManager.sendToPlayer(
                player,
                SlotMachineReelSyncPacket(spinElapsedTicks(player, session).toInt())
            )
        }
    }

    /**
     * Inverse of the base step in serverReelTapeOffset for a symbol-aligned offset: offset 72
     * gives 21 - 3 = 18, and offset 0 gives position 0.
     */
    private fun reelPositionFromTapeOffset(reel: Int, tapeOffset: Int): Int {
        val stripSize = reelStrips[reel].size
        return floorMod(stripSize - (tapeOffset / REEL_SYMBOL_HEIGHT), stripSize)
    }

    // Try the bias path first; a failed bias falls back and stays failed for the rest of the spin.
    private fun decideStop(session: SlotMachineSession, reel: Int, stopBase: Int): Int {
        // Candidate winner rows accumulate across the physical reels 0→1→2.
        session.slotWinnerRows[reel] = 0
        session.slotReelExtraTurns[reel] = 0
        // The bias path runs only while a bias exists and no earlier reel of this spin has failed
        // it. A failure clears didNotFailBias, so every later reel of the spin uses the no-bias
        // rules. The bias functions write their own turns; the no-bias result is stored here.
        return if (session.machineBias != 0 && session.didNotFailBias &&
            decideStopBias(session, reel, stopBase)
        ) {
            session.slotReelExtraTurns[reel]
        } else {
            session.didNotFailBias = false
            decideStopNoBias(session, reel, stopBase).also {
                session.slotReelExtraTurns[reel] = it
            }
        }
    }

    /**
     * Reads offset k from the not yet adjusted stop of the reel being decided, whereas prevSym
     * reads a reel that has already stopped at its final position.
     */
    private fun curSym(reel: Int, stopBase: Int, k: Int): Int = symbolAt(reel, stopBase, k)

    private fun prevSym(session: SlotMachineSession, reel: Int, k: Int): Int =
        symbolAt(reel, session.reelPositions[reel], k)

    private fun decideStopBias(session: SlotMachineSession, reel: Int, stopBase: Int): Boolean =
        when (reel) {
            0 -> biasReel1(session, stopBase)
            1 -> biasReel2(session, stopBase)
            else -> biasReel3(session, stopBase)
        }

    private fun decideStopNoBias(session: SlotMachineSession, reel: Int, stopBase: Int): Int =
        when (reel) {
            0 -> noBiasReel1(session, stopBase)
            1 -> noBiasReel2(session, stopBase)
            else -> noBiasReel3(session, stopBase)
        }

    /**
     * Draws at most one new bias per spin. With a three-coin bet the special roll is 14/256,
     * followed by straight sevens at 40/256 or mixed sevens at 25/256; without a seven bias the
     * regular biases are rolled.
     */
    private fun drawMachineBias(session: SlotMachineSession) {
        if (session.reelTimeSpinsLeft != 0 || (session.machineBias and BIAS_SEVEN_MASK) != 0) return
        // A pending seven bias is kept; only then is a new bias skipped.
        if (shouldTrySpecialBias(session)) {
            // Straight sevens are tried before mixed sevens.
            val seven = trySelectSevenBias()
            if (seven != 0) {
                session.machineBias = session.machineBias or seven
                return
            }
        }
        // Otherwise try the regular biases.
        val regular = trySelectRegularBias(session)
        if (regular != 0) session.machineBias = session.machineBias or regular
    }

    private fun shouldTrySpecialBias(session: SlotMachineSession): Boolean {
        // The bet is clamped to 1..3 so the column index stays in range.
        val bet = session.bet.coerceIn(1, MAX_BET)
        return Random.nextInt(256) < SPECIAL_DRAW_ODDS[SLOT_MACHINE_ID][bet - 1]
    }

    private fun trySelectSevenBias(): Int {
        if (Random.nextInt(256) < SEVEN_BIAS_PROBABILITIES[0][SLOT_MACHINE_ID]) return BIAS_STRAIGHT_7
        if (Random.nextInt(256) < SEVEN_BIAS_PROBABILITIES[1][SLOT_MACHINE_ID]) return BIAS_MIXED_7
        return 0
    }

    /**
     * A lucky game raises the power roll by 10 and lowers the replay roll by 10: at column 3,
     * 20/256 becomes 30/256 and 35/256 becomes 25/256.
     */
    private fun trySelectRegularBias(session: SlotMachineSession): Int {
        for (which in REGULAR_BIAS_BITS.indices) {
            var value = REGULAR_BIAS_PROBABILITIES[which][SLOT_MACHINE_ID]
            if (which == 0 && session.luckyGame) value = (value + 10).coerceAtMost(256)
            else if (which == 4 && session.luckyGame) value = (value - 10).coerceAtLeast(0)
            if (Random.nextInt(256) < value) return REGULAR_BIAS_BITS[which]
        }
        return 0
    }

    /**
     * Returns the symbol for the lowest set bit among the low eight. BIAS_STRAIGHT_7 is bit 7, so
     * it gives BIAS_SYMBOLS[7], SYM_RED7; with no bit set the result is also SYM_RED7.
     */
    private fun biasSymbolOf(machineBias: Int): Int {
        var bits = machineBias
        for (i in 0 until 8) {
            if ((bits and 1) != 0) return BIAS_SYMBOLS[i]
            bits = bits shr 1
        }
        return SYM_RED7
    }

    // Reel 1 with a bias: bet-specific target rows and cherry avoidance.
    private fun biasReel1(session: SlotMachineSession, stopBase: Int): Boolean {
        // A seven bias accepts either color on reel 1; eitherAtReel1 records the one it finds in
        // biasSymbol, which reels 2 and 3 then follow.
        var sym1 = biasSymbolOf(session.machineBias)
        var sym2 = sym1
        if ((session.machineBias and BIAS_SEVEN_MASK) != 0) {
            sym1 = SYM_RED7
            sym2 = SYM_BLUE7
        }
        return if (session.bet == 1) biasReel1Bet1(session, stopBase, sym1, sym2)
        else biasReel1Bet2or3(session, stopBase, sym1, sym2)
    }

    /**
     * Checks reel 1 at offset pos for either target and remembers the symbol that matched.
     */
    private fun eitherAtReel1(session: SlotMachineSession, stopBase: Int, pos: Int, sym1: Int, sym2: Int): Boolean {
        val s = curSym(0, stopBase, pos)
        if (s != sym1 && s != sym2) return false
        session.biasSymbol = s
        return true
    }

    /**
     * True when a cherry would sit on any visible row of reel 1 after the given extra turns; for
     * example, 2 turns checks offsets -1, 0 and 1.
     */
    private fun cherriesOnScreenReel1(stopBase: Int, turns: Int): Boolean {
        return curSym(0, stopBase, 1 - turns) == SYM_CHERRY ||
            curSym(0, stopBase, 2 - turns) == SYM_CHERRY ||
            curSym(0, stopBase, 3 - turns) == SYM_CHERRY
    }

    /**
     * Cherry and seven biases skip the cherry checks on reel 1.
     */
    private fun biasedTowardCherryOr7s(session: SlotMachineSession): Boolean {
        return (session.machineBias and (BIAS_CHERRY or BIAS_SEVEN_MASK)) != 0
    }

    /**
     * With one coin only the middle row pays, so the target must land on row 2: offset 2 - i with
     * i turns, for 0 to 4 turns.
     */
    private fun biasReel1Bet1(session: SlotMachineSession, stopBase: Int, sym1: Int, sym2: Int): Boolean {
        for (i in 0 until MAX_EXTRA_TURNS + 1) {
            if (eitherAtReel1(session, stopBase, 2 - i, sym1, sym2)) {
                session.slotWinnerRows[0] = 2
                session.slotReelExtraTurns[0] = i
                return true
            }
        }
        return false
    }

    /**
     * With two or three coins any visible row can carry the win.
     */
    private fun biasReel1Bet2or3(session: SlotMachineSession, stopBase: Int, sym1: Int, sym2: Int): Boolean {
        val cherry7 = biasedTowardCherryOr7s(session)
        // Try the rows already visible first when no cherries are in the way.
        if (cherry7 || !cherriesOnScreenReel1(stopBase, 0)) {
            for (i in 1 until 4) {
                if (eitherAtReel1(session, stopBase, i, sym1, sym2)) {
                    session.slotWinnerRows[0] = i
                    session.slotReelExtraTurns[0] = 0
                    return true
                }
            }
        }
        // Otherwise look further along the reel by increasing stop delay.
        for (i in 1 until MAX_EXTRA_TURNS + 1) {
            // Offset 1 - i with i turns lands on the top row, and the branches below try to place
            // it lower with more turns. Example: a target at offset -1 (i = 2) goes to the middle
            // row with 3 turns if no cherry shows then, or else stays on top with 2 turns; a
            // target at offset 0 (i = 1) first tries the bottom row with 3 turns.
            if (cherry7 || !cherriesOnScreenReel1(stopBase, i)) {
                if (eitherAtReel1(session, stopBase, 1 - i, sym1, sym2)) {
                    when {
                        i == 1 && (cherry7 || !cherriesOnScreenReel1(stopBase, 3)) -> {
                            session.slotWinnerRows[0] = 3
                            session.slotReelExtraTurns[0] = 3
                        }
                        i <= 3 && (cherry7 || !cherriesOnScreenReel1(stopBase, i + 1)) -> {
                            session.slotWinnerRows[0] = 2
                            session.slotReelExtraTurns[0] = i + 1
                        }
                        else -> {
                            // Fall back to the top row.
                            session.slotWinnerRows[0] = 1
                            session.slotReelExtraTurns[0] = i
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    // Reel 2 with a bias: match reel 1's winner row when possible.
    private fun biasReel2(session: SlotMachineSession, stopBase: Int): Boolean {
        // Reel 2 must show biasSymbol, the exact symbol found on reel 1, so a seven bias puts the
        // same color here.
        return if (session.bet <= 2) biasReel2Bet1or2(session, stopBase)
        else biasReel2Bet3(session, stopBase)
    }

    /**
     * Searches offset row - i so that i turns put the symbol on reel 1's winner row.
     */
    private fun biasReel2Bet1or2(session: SlotMachineSession, stopBase: Int): Boolean {
        val row = session.slotWinnerRows[0]
        for (i in 0 until MAX_EXTRA_TURNS + 1) {
            if (curSym(1, stopBase, row - i) == session.biasSymbol) {
                session.slotWinnerRows[1] = row
                session.slotReelExtraTurns[1] = i
                return true
            }
        }
        return false
    }

    /**
     * Three coins also allow a diagonal, which needs reel 2 on the middle row.
     */
    private fun biasReel2Bet3(session: SlotMachineSession, stopBase: Int): Boolean {
        if (biasReel2Bet1or2(session, stopBase)) {
            // The same-row result is kept when reel 1 is on the middle row or when it needed 0, 1
            // or 4 turns. After 2 or 3 turns a middle-row stop is tried, and if none is found the
            // same-row result still stands.
            if (session.slotWinnerRows[0] == 2 || session.slotReelExtraTurns[1] <= 1 ||
                session.slotReelExtraTurns[1] == MAX_EXTRA_TURNS
            ) return true
            // Try the middle row for a diagonal when reel 1 stopped on top or bottom.
            for (i in 0 until MAX_EXTRA_TURNS + 1) {
                if (curSym(1, stopBase, 2 - i) == session.biasSymbol) {
                    session.slotWinnerRows[1] = 2
                    session.slotReelExtraTurns[1] = i
                    return true
                }
            }
            return true
        } else if (session.slotWinnerRows[0] != 2) {
            for (i in 0 until MAX_EXTRA_TURNS + 1) {
                if (curSym(1, stopBase, 2 - i) == session.biasSymbol) {
                    session.slotWinnerRows[1] = 2
                    session.slotReelExtraTurns[1] = i
                    return true
                }
            }
        }
        return false
    }

    // Reel 3 with a bias: a mixed-seven bias looks for the opposite color here.
    private fun biasReel3(session: SlotMachineSession, stopBase: Int): Boolean {
        var symbol = session.biasSymbol
        if ((session.machineBias and BIAS_MIXED_7) != 0) {
            symbol = if (session.biasSymbol == SYM_RED7) SYM_BLUE7 else SYM_RED7
        }
        return if (session.bet <= 2) biasReel3Bet1or2(session, stopBase, symbol)
        else biasReel3Bet3(session, stopBase, symbol)
    }

    /**
     * Searches for the symbol that lands on reel 2's winner row, so it continues that straight
     * line.
     */
    private fun biasReel3Bet1or2(session: SlotMachineSession, stopBase: Int, symbol: Int): Boolean {
        val row = session.slotWinnerRows[1]
        for (i in 0 until MAX_EXTRA_TURNS + 1) {
            if (curSym(2, stopBase, row - i) == symbol) {
                session.slotWinnerRows[2] = row
                session.slotReelExtraTurns[2] = i
                return true
            }
        }
        return false
    }

    private fun biasReel3Bet3(session: SlotMachineSession, stopBase: Int, symbol: Int): Boolean {
        // The same row on reels 1 and 2 continues that straight line.
        if (session.slotWinnerRows[0] == session.slotWinnerRows[1]) {
            return biasReel3Bet1or2(session, stopBase, symbol)
        }
        // The rows can only differ when reel 2 took the middle row for a diagonal with reel 1 on
        // top or bottom, so reel 3 takes the opposite corner: bottom after a top start, top after
        // a bottom start.
        val row = if (session.slotWinnerRows[0] == 1) 3 else 1
        for (i in 0 until MAX_EXTRA_TURNS + 1) {
            if (curSym(2, stopBase, row - i) == symbol) {
                session.slotReelExtraTurns[2] = i
                session.slotWinnerRows[2] = row
                return true
            }
        }
        return false
    }

    // No-bias reel 1: keep turning while a cherry is visible, up to the guard.
    private fun noBiasReel1(session: SlotMachineSession, stopBase: Int): Int {
        var i = 0
        // NO_BIAS_TURN_GUARD ends the loop if no window free of cherries turns up within 64 turns.
        while (cherriesOnScreenReel1(stopBase, i) && i < NO_BIAS_TURN_GUARD) i++
        return i
    }

    /**
     * Returns the other seven color, or -1 for any other symbol so that callers skip their search.
     */
    private fun sevenOppositeColor(symbol: Int): Int {
        return when (symbol) {
            SYM_RED7 -> SYM_BLUE7
            SYM_BLUE7 -> SYM_RED7
            else -> -1
        }
    }

    private fun noBiasReel2(session: SlotMachineSession, stopBase: Int): Int {
        return when (session.bet) {
            1 -> noBiasReel2Bet1(session, stopBase)
            2 -> noBiasReel2Bet2(session, stopBase)
            else -> noBiasReel2Bet3(session, stopBase)
        }
    }

    /**
     * slotWinnerRows[0] is nonzero only when reel 1 stopped through the bias path, so this runs
     * after reel 2's bias search failed. Under a straight-seven bias it puts the other color of
     * seven on reel 2's middle row next to reel 1's middle seven; otherwise no turns are added.
     */
    private fun noBiasReel2Bet1(session: SlotMachineSession, stopBase: Int): Int {
        if (session.slotWinnerRows[0] != 0 && (session.machineBias and BIAS_STRAIGHT_7) != 0) {
            val opp = sevenOppositeColor(prevSym(session, 0, 2))
            if (opp != -1) {
                for (i in 0 until MAX_EXTRA_TURNS + 1) {
                    if (opp == curSym(1, stopBase, 2 - i)) {
                        session.slotWinnerRows[1] = 2
                        return i
                    }
                }
            }
        }
        return 0
    }

    /**
     * Works as the one-coin case, but on reel 1's winner row.
     */
    private fun noBiasReel2Bet2(session: SlotMachineSession, stopBase: Int): Int {
        if (session.slotWinnerRows[0] != 0 && (session.machineBias and BIAS_STRAIGHT_7) != 0) {
            val row = session.slotWinnerRows[0]
            val opp = sevenOppositeColor(prevSym(session, 0, row))
            if (opp != -1) {
                for (i in 0 until MAX_EXTRA_TURNS + 1) {
                    if (opp == curSym(1, stopBase, row - i)) {
                        session.slotWinnerRows[1] = row
                        return i
                    }
                }
            }
        }
        return 0
    }

    /**
     * With reel 1 on top or bottom, the other color is sought first without turns: rows 3 and 2
     * after a bottom start, rows 2 and 1 after a top start. It is then sought with 1 to 4 turns.
     * From the top, a find with i up to 2 goes to the middle with i + 1 turns, otherwise to the
     * top with i turns; from the bottom, it goes to the bottom with i turns, otherwise to the
     * middle with i - 1.
     */
    private fun noBiasReel2Bet3(session: SlotMachineSession, stopBase: Int): Int {
        if (session.slotWinnerRows[0] != 0 && (session.machineBias and BIAS_STRAIGHT_7) != 0) {
            val row = session.slotWinnerRows[0]
            // A middle-row start behaves as with two coins.
            if (row == 2) return noBiasReel2Bet2(session, stopBase)

            val opp = sevenOppositeColor(prevSym(session, 0, row))
            if (opp != -1) {
                var j = if (row == 3) 3 else 2
                for (k in 0 until 2) {
                    if (opp == curSym(1, stopBase, j)) {
                        session.slotWinnerRows[1] = j
                        return 0
                    }
                    j--
                }
                for (i in 1 until MAX_EXTRA_TURNS + 1) {
                    if (opp == curSym(1, stopBase, row - i)) {
                        return if (row == 1) {
                            if (i <= 2) {
                                session.slotWinnerRows[1] = 2
                                i + 1
                            } else {
                                session.slotWinnerRows[1] = 1
                                i
                            }
                        } else {
                            if (i <= 2) {
                                session.slotWinnerRows[1] = 3
                                i
                            } else {
                                session.slotWinnerRows[1] = 2
                                i - 1
                            }
                        }
                    }
                }
            }
        }
        return 0
    }

    // No-bias reel 3: take the earliest stop that completes no winning line.
    private fun noBiasReel3(session: SlotMachineSession, stopBase: Int): Int {
        // Tries each position of the strip in order of added turns and uses 0 turns if every
        // position would complete a line. Outside Reel Time a spin with no bias, or one whose bias
        // failed, therefore pays only cherries unless every reel-3 position completes a line.
        val size = reelStrips[2].size
        for (turns in 0 until size) {
            val pos = floorMod(stopBase - turns, size)
            if (!reel3CompletesWin(session, pos)) return turns
        }
        return 0
    }

    /**
     * Checks the lines the bet activates, with reels 1 and 2 at their final stops and reel 3 at
     * pos. CHERRY results are left alone, because reel 1 alone decides them and reel 3 cannot
     * change that.
     */
    private fun reel3CompletesWin(session: SlotMachineSession, pos: Int): Boolean {
        fun blocks(row0: Int, row1: Int, row2: Int): Boolean {
            val m = match(prevSym(session, 0, row0), prevSym(session, 1, row1), symbolAt(2, pos, row2))
            return m != Match.NONE && m != Match.CHERRY
        }
        if (blocks(2, 2, 2)) return true
        if (session.bet > 1 && (blocks(1, 1, 1) || blocks(3, 3, 3))) return true
        if (session.bet > 2 && (blocks(1, 2, 3) || blocks(3, 2, 1))) return true
        return false
    }

    /**
     * The bits match the masks in checkMatches: 2 is the middle line, 1 and 4 are top and bottom,
     * 8 and 16 the diagonals. A bet of 0 lights nothing.
     */
    private fun activeLineMask(bet: Int): Int {
        return when (bet) {
            1 -> 0b00010
            2 -> 0b00111
            MAX_BET -> 0b11111
            else -> 0
        }
    }

    /**
     * Never opens while Reel Time spins remain or with no bolts; otherwise the bolt count picks
     * the odds, so 4 bolts give 16/256.
     */
    private fun shouldOpenReelTime(session: SlotMachineSession): Boolean {
        if (session.reelTimeSpinsLeft > 0 || session.pikaPowerBolts <= 0) return false
        val odds = REEL_TIME_TRIGGER_ODDS[session.pikaPowerBolts.coerceIn(0, MAX_PIKA_POWER_BOLTS)]
        return Random.nextInt(256) < odds
    }

    /**
     * Uses the lucky table on a lucky game. If every roll fails the result is 0 spins, the same as
     * a successful first roll.
     */
    private fun drawReelTimeSpins(session: SlotMachineSession): Int {
        val bolts = session.pikaPowerBolts.coerceIn(0, MAX_PIKA_POWER_BOLTS)
        val probabilities = if (session.luckyGame) REEL_TIME_PROBABILITIES_LUCKY else REEL_TIME_PROBABILITIES_NORMAL
        if (Random.nextInt(256) < probabilities[0][bolts]) return 0
        for (spins in 5 downTo 1) {
            if (Random.nextInt(256) < probabilities[spins][bolts]) return spins
        }
        return 0
    }

    /**
     * Picks the speed for a Reel Time spin. Example: a netCoinLoss of 220 is tier 2; a 10% roll
     * gives half speed, and otherwise the third Reel Time spin (2 used) gets quarter speed at 15 +
     * 10 = 25%, else normal speed.
     */
    private fun reelTimeSpeed(session: SlotMachineSession): Int {
        val lossTier = when {
            session.netCoinLoss >= 300 -> 4
            session.netCoinLoss >= 250 -> 3
            session.netCoinLoss >= 200 -> 2
            session.netCoinLoss >= 150 -> 1
            else -> 0
        }
        if (Random.nextInt(100) < REEL_TIME_SPEED_PROBABILITIES[lossTier][0]) {
            return REEL_HALF_SPEED_PIXELS
        }
        val boostedQuarterSpeedChance =
            REEL_TIME_SPEED_PROBABILITIES[lossTier][1] +
                QUARTER_SPEED_PROBABILITY_BOOST[
                    session.reelTimeSpinsUsed.coerceIn(0, QUARTER_SPEED_PROBABILITY_BOOST.lastIndex)
                ]
        if (Random.nextInt(100) < boostedQuarterSpeedChance) {
            return REEL_QUARTER_SPEED_PIXELS
        }
        return REEL_NORMAL_SPEED_PIXELS
    }

    /**
     * Gives a remainder in 0 until mod for a positive mod, also for negative x: floorMod(-3, 21)
     * is 18.
     */
    private fun floorMod(x: Int, mod: Int): Int {
        return ((x % mod) + mod) % mod
    }

    /**
     * Creates the session on first use, so any action or open gives the player one.
     */
    private fun getSession(player: ServerPlayer): SlotMachineSession {
        return SessionManager.getOrCreate(player.uuid, SESSION_TYPE)
    }

    /**
     * Charges one bet step at the configured coin price; the Boolean tells callers whether the
     * charge went through.
     */
    private fun consumeArcadeCoin(player: ServerPlayer): Boolean {
        return CoinEconomy.consumeArcadeCoins(player, DefaultConfig.slotMachineCoinToPlay)
    }

    /**
     * Sends a full snapshot of the session and the player's coin count. Elapsed ticks are sent
     * only while spinning, and messageOverride replaces the message in this packet alone.
     */
    private fun sendState(player: ServerPlayer, messageOverride: String? = null) {
        val session = getSession(player)
        NetworkManager.sendToPlayer(
            player,
            SlotMachineStatePacket(
                coins = CoinEconomy.countArcadeCoins(player),
                cost = DefaultConfig.slotMachineCoinToPlay,
                bet = session.bet,
                score = session.score,
                spinning = session.spinning,
                infoOpen = session.infoOpen,
                stoppedMask = session.stoppedMask,
                lineMask = session.lineMask,
                pikaPowerBolts = session.pikaPowerBolts,
                reelTimeActive = session.reelTimeActive,
                reelTimeDraw = session.reelTimeDraw,
                reelTimeSpinsLeft = session.reelTimeSpinsLeft,
                reelTimeSceneTicks = session.reelTimeSceneTicks,
                reelSpeedPixels = session.reelSpeedPixels,
                spinElapsedTicks = if (session.spinning) spinElapsedTicks(player, session).toInt() else 0,
                reels = session.reels.toList(),
                reelPositions = session.reelPositions.toList(),
                reelExtraTurns = session.slotReelExtraTurns.toList(),
                message = messageOverride ?: session.message
            )
        )
    }

    /**
     * Aggregate of the counted lines; lineMask also includes diagonals lit only by a cherry.
     */
    private data class MatchResult(
        val score: Int,
        val lineMask: Int,
        val jackpot: Boolean,
        val replay: Boolean,
        val power: Boolean,
        val matched: Boolean,
        val bigBonus: Boolean,
        val regularBonus: Boolean,
        val blueSeven: Boolean
    )

    // Per-line payout of each winning combination.
    private enum class Match(val score: Int) {
        /**
         * REPLAY pays 0 but still counts as a match, and the cherry's 2 applies only on the middle
         * line. NONE never reaches a payout because addLine returns first.
         */
        CHERRY(2),
        REPLAY(0),
        LOTAD(6),
        AZURILL(12),
        POWER(3),
        MIXED_7(90),
        RED_7(300),
        BLUE_7(300),
        NONE(0)
    }
}
