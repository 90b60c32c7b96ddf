/*
 * Runs the Block Stacker arcade game on the server: client action codes come in through
 * handleAction, tickAll advances each open session once per server tick, and every change is
 * pushed back as a full state packet. Each row is a bit mask over seven columns. A moving segment
 * slides and bounces until dropped, and only the bits that overlap the row below survive. Rows 6
 * and 7 offer a choice between cashing out that prize and continuing. Clearing row 8 pays the top
 * prize. The session's paid flag ensures each game pays out at most once.
 */
package com.talvario.cobblemonminigames.games.blockstacker

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.ArcadeGameRegistry
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.blockstacker.network.BlockStackerStatePacket
import com.talvario.cobblemonminigames.games.blockstacker.network.OpenBlockStackerPacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds

import dev.architectury.networking.NetworkManager

import kotlin.random.Random

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/**
 * Server-authoritative Block Stacker logic.
 */
object BlockStackerController {

    /**
     * Session factory handed to SessionManager so that getOrCreate and forEachActiveSession build
     * and find BlockStackerSession instances for this game.
     */
    private val SESSION_TYPE = SessionType(::BlockStackerSession)

    /**
     * Integer state codes stored in the session and sent to the client in every state packet, so
     * both sides must agree on these values.
     */
    const val STATE_TITLE = 0
    const val STATE_PLAYING = 1
    const val STATE_ROW_RESULT = 2
    const val STATE_KEEP_GOING = 3
    const val STATE_GAME_OVER = 4
    const val STATE_WIN = 5
    const val STATE_FINISHED = 6
    const val STATE_CONTINUE_DELAY = 7

    /**
     * Action codes received from the client. DROP and A share one meaning, and LEFT and RIGHT only
     * move the keep-going prompt.
     */
    const val ACTION_START = 0
    const val ACTION_DROP = 1
    const val ACTION_LEFT = 2
    const val ACTION_RIGHT = 3
    const val ACTION_A = 4
    const val ACTION_B = 5
    const val ACTION_QUIT = 6

    const val DIRECTION_RIGHT = 0
    const val DIRECTION_LEFT = 1

    const val PROMPT_YES = 0
    const val PROMPT_NO = 1

    /**
     * Column c of a row is bit c of its mask, so with seven columns every mask fits in bits 0 to
     * 6.
     */
    const val ROWS = 8
    private const val COLUMNS = 7
    private const val ROW_RESULT_TICKS = 10
    private const val CONTINUE_DELAY_TICKS = 10
    private const val GAME_OVER_TICKS = 47
    private const val WIN_TICKS = 110
    /**
     * Row speeds are counted in frames, and each server tick adds this many frames to the
     * session's accumulator.
     */
    private const val SIMULATED_GBA_FRAMES_PER_TICK = 3

    fun open(player: ServerPlayer) {
        if (!ArcadeGameRegistry.isEnabled(ArcadeGame.BLOCK_STACKER)) return
        val session = getSession(player)
        session.screenOpen = true
        // A session left at "QUIT" by quit gets the message matching its current state back, so a
        // resumed game shows its real status.
        if (session.message == "QUIT") {
            session.message = messageForState(session)
        }
        player.closeContainer()
        ArcadeSounds.play(player, ModSounds.STACKER_INTRO.get(), 1.0f, 1.0f)
        NetworkManager.sendToPlayer(player, OpenBlockStackerPacket())
        sendState(player)
    }

    /**
     * DROP and A depend on the state: in FINISHED they start a new paid game. B cashes out during
     * the keep-going prompt and quits otherwise, while QUIT closes from any state.
     */
    fun handleAction(player: ServerPlayer, action: Int) {
        val session = getSession(player)
        when (action) {
            ACTION_START -> startGame(player, session)
            ACTION_DROP, ACTION_A -> when (session.state) {
                STATE_PLAYING -> dropBlocks(player, session)
                STATE_KEEP_GOING -> confirmKeepGoing(player, session)
                STATE_FINISHED -> startGame(player, session)
            }
            ACTION_LEFT -> selectPrompt(player, session, PROMPT_YES)
            ACTION_RIGHT -> selectPrompt(player, session, PROMPT_NO)
            ACTION_B -> when (session.state) {
                STATE_TITLE, STATE_PLAYING, STATE_FINISHED -> {
                    ArcadeSounds.play(player, ModSounds.STACKER_SELECT.get(), 1.0f, 1.0f)
                    quit(player, session)
                }
                STATE_KEEP_GOING -> {
                    ArcadeSounds.play(player, ModSounds.STACKER_POKENAV_OFF.get(), 1.0f, 1.0f)
                    cashOut(player, session)
                }
            }
            ACTION_QUIT -> quit(player, session)
        }
    }

    /**
     * Only sessions whose screen is open are advanced, so closing the screen mid-game freezes it
     * until it is reopened. State is resent every tick so the client can draw the moving blocks.
     */
    fun tickAll(server: MinecraftServer) {
        SessionManager.forEachActiveSession(server, ArcadeGame.BLOCK_STACKER, SESSION_TYPE) { player, session ->
            if (session.screenOpen) {
                tick(player, session)
                sendState(player)
            }
        }
    }

    private fun startGame(player: ServerPlayer, session: BlockStackerSession) {
        // A round already in progress or still animating cannot be restarted, so coins are only
        // taken from TITLE, FINISHED or any other state code.
        if (session.state == STATE_PLAYING ||
            session.state == STATE_ROW_RESULT ||
            session.state == STATE_KEEP_GOING ||
            session.state == STATE_CONTINUE_DELAY ||
            session.state == STATE_GAME_OVER ||
            session.state == STATE_WIN
        ) {
            return
        }
        // Coins are charged before the reset. On failure the session keeps its old state, and only
        // the message and sound change.
        if (!CoinEconomy.consumeArcadeCoins(player, DefaultConfig.blockStackerCoinToPlay)) {
            session.message = "NO COINS"
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 1.0f, 1.0f)
            sendState(player)
            return
        }

        session.reset()
        session.screenOpen = true
        setupRow(session)
        session.state = STATE_PLAYING
        session.message = "STACK"
        ArcadeSounds.play(player, ModSounds.STACKER_POKENAV_ON.get(), 1.0f, 1.0f)
        sendState(player)
    }

    private fun quit(player: ServerPlayer, session: BlockStackerSession) {
        // The reset decision is made before the state changes. The "QUIT" packet goes out before
        // the reset, so the client sees the final board. An unfinished game is kept and can be
        // resumed later.
        val resetAfterClose = shouldResetOnClose(session)
        session.screenOpen = false
        SessionManager.deactivateGame(player, ArcadeGame.BLOCK_STACKER)
        session.message = "QUIT"
        sendState(player)
        if (resetAfterClose) {
            session.reset()
        }
    }

    private fun tick(player: ServerPlayer, session: BlockStackerSession) {
        // tickCounter advances in every state and is sent to the client. Only the states listed
        // below have per-tick logic.
        session.tickCounter++
        when (session.state) {
            STATE_PLAYING -> updateMovingBlocks(session)
            STATE_ROW_RESULT -> tickRowResult(player, session)
            STATE_CONTINUE_DELAY -> tickContinueDelay(player, session)
            STATE_GAME_OVER -> tickGameOver(session)
            STATE_WIN -> tickWin(player, session)
        }
    }

    /**
     * Frames build up in speedFrameDelay, and each full speedFrames consumed moves the segment one
     * column. With a speed of 5: tick 1 gives 3 and no move, tick 2 gives 6, which moves once and
     * leaves 1. Speeds below 3 can move more than one column in a single tick.
     */
    private fun updateMovingBlocks(session: BlockStackerSession) {
        session.speedFrameDelay += SIMULATED_GBA_FRAMES_PER_TICK
        val speedFrames = rowSpeedFrames(session.currentRow)
        while (session.speedFrameDelay >= speedFrames) {
            session.speedFrameDelay -= speedFrames
            moveOneColumn(session)
        }
    }

    /**
     * Reaching an edge only flips the direction on that step without moving, so the segment pauses
     * for one step at each wall. The mask is rebuilt on every step.
     */
    private fun moveOneColumn(session: BlockStackerSession) {
        if (session.direction == DIRECTION_RIGHT) {
            if (session.currentLeft + session.currentLength - 1 >= COLUMNS - 1) {
                session.direction = DIRECTION_LEFT
            } else {
                session.currentLeft++
            }
        } else {
            if (session.currentLeft <= 0) {
                session.direction = DIRECTION_RIGHT
            } else {
                session.currentLeft--
            }
        }
        session.currentMask = maskFromLeftAndLength(session.currentLeft, session.currentLength)
    }

    private fun dropBlocks(player: ServerPlayer, session: BlockStackerSession) {
        if (session.state != STATE_PLAYING) return

        val current = session.currentMask
        // Row 1 has nothing below it, so every block is kept. Higher rows keep only the blocks
        // over row currentRow-1, stored at index currentRow-2. Example: current 0b1110 (14) over
        // 0b0111 (7) gives kept 0b0110 (6), dropped 0b1000 (8) and blocksLeft 2.
        val kept = if (session.currentRow == 1) {
            current
        } else {
            current and session.rowMasks[session.currentRow - 2]
        }
        session.droppedMask = current and kept.inv()
        session.rowMasks[session.currentRow - 1] = kept
        session.blocksLeft = kept.countOneBits()
        session.currentMask = kept
        session.rowDelay = ROW_RESULT_TICKS
        session.state = STATE_ROW_RESULT
        session.message = if (session.blocksLeft > 0) "LOCKED" else "GAME OVER"
        ArcadeSounds.play(player, ModSounds.STACKER_DROP.get(), 1.0f, 1.0f)
        sendState(player)
    }

    private fun tickRowResult(player: ServerPlayer, session: BlockStackerSession) {
        session.rowDelay--
        if (session.rowDelay == 5 && session.droppedMask != 0) {
            ArcadeSounds.play(player, ModSounds.ROULETTE_FAIL.get(), 0.65f, 1.0f)
        }
        if (session.rowDelay > 0) return
        session.droppedMask = 0

        // No blocks left means the row missed completely. The game-over screen then runs for
        // GAME_OVER_TICKS before returning to the title.
        if (session.blocksLeft <= 0) {
            session.rowDelay = GAME_OVER_TICKS
            session.state = STATE_GAME_OVER
            session.message = "GAME OVER"
            ArcadeSounds.play(player, ModSounds.SLOT_TOO_BAD.get(), 1.0f, 1.0f)
            return
        }

        when (session.currentRow) {
            6 -> offerKeepGoing(player, session, DefaultConfig.blockStackerRow6Prize)
            7 -> offerKeepGoing(player, session, DefaultConfig.blockStackerRow7Prize)
            // Row 8 pays immediately, and the paid flag stops tickWin from paying again when the
            // win animation ends.
            8 -> {
                session.payout = DefaultConfig.blockStackerRow8Prize
                session.rowDelay = WIN_TICKS
                session.state = STATE_WIN
                session.message = "WINNER"
                if (!session.paid) {
                    session.paid = true
                    CoinEconomy.giveArcadeCoins(player, session.payout)
                    MiniGamesArcade.LOGGER.info("BlockStacker payout: player=${player.name.string}, row=${session.currentRow}, payout=${session.payout}")
                }
                ArcadeSounds.play(player, ModSounds.STACKER_WIN.get(), 1.0f, 1.0f)
            }
            else -> {
                session.currentRow++
                setupRow(session)
                session.state = STATE_PLAYING
                session.message = "STACK"
                ArcadeSounds.play(player, ModSounds.STACKER_ADVANCE.get(), 1.0f, 1.0f)
            }
        }
    }

    /**
     * currentRow is advanced here, before the player answers, so a later continue sets up the next
     * row and a cash-out leaves currentRow one past the row that earned the payout.
     */
    private fun offerKeepGoing(player: ServerPlayer, session: BlockStackerSession, payout: Int) {
        session.payout = payout
        session.currentRow++
        session.promptSelection = PROMPT_YES
        session.state = STATE_KEEP_GOING
        session.message = "KEEP GOING"
        ArcadeSounds.play(player, ModSounds.STACKER_PRIZE.get(), 1.0f, 1.0f)
    }

    /**
     * The prompt starts on YES, so pressing A right away continues. NO pays the current prize and
     * ends the game.
     */
    private fun confirmKeepGoing(player: ServerPlayer, session: BlockStackerSession) {
        if (session.state != STATE_KEEP_GOING) return
        if (session.promptSelection == PROMPT_NO) {
            ArcadeSounds.play(player, ModSounds.STACKER_POKENAV_OFF.get(), 1.0f, 1.0f)
            cashOut(player, session)
        } else {
            ArcadeSounds.play(player, ModSounds.STACKER_POKENAV_ON.get(), 1.0f, 1.0f)
            session.rowDelay = CONTINUE_DELAY_TICKS
            session.state = STATE_CONTINUE_DELAY
            session.message = "STACK"
            sendState(player)
        }
    }

    private fun tickContinueDelay(player: ServerPlayer, session: BlockStackerSession) {
        session.rowDelay--
        if (session.rowDelay > 0) return
        setupRow(session)
        session.state = STATE_PLAYING
        session.message = "STACK"
        ArcadeSounds.play(player, ModSounds.STACKER_ADVANCE.get(), 1.0f, 1.0f)
        sendState(player)
    }

    /**
     * Pays only a positive, not yet paid prize, then leaves the session in FINISHED, where A
     * starts a new game and closing resets it.
     */
    private fun cashOut(player: ServerPlayer, session: BlockStackerSession) {
        if (session.payout > 0 && !session.paid) {
            session.paid = true
            CoinEconomy.giveArcadeCoins(player, session.payout)
            MiniGamesArcade.LOGGER.info("BlockStacker payout: player=${player.name.string}, row=${session.currentRow}, payout=${session.payout}")
        }
        session.state = STATE_FINISHED
        session.message = "PAID"
        sendState(player)
    }

    /**
     * Once the delay runs out, the session goes back to the title while the screen stays open.
     */
    private fun tickGameOver(session: BlockStackerSession) {
        session.rowDelay--
        if (session.rowDelay <= 0) {
            resetToTitle(session)
        }
    }

    private fun tickWin(player: ServerPlayer, session: BlockStackerSession) {
        session.rowDelay--
        if (session.rowDelay <= 0) {
            // The paid guard means a prize already granted when row 8 was cleared is not granted a
            // second time here.
            if (session.payout > 0 && !session.paid) {
                session.paid = true
                CoinEconomy.giveArcadeCoins(player, session.payout)
                MiniGamesArcade.LOGGER.info("BlockStacker payout: player=${player.name.string}, row=${session.currentRow}, payout=${session.payout}")
            }
            resetToTitle(session)
        }
    }

    /**
     * Ignored outside the prompt and when the selection would not change, so sounds and packets
     * are only sent on a real change.
     */
    private fun selectPrompt(player: ServerPlayer, session: BlockStackerSession, selection: Int) {
        if (session.state != STATE_KEEP_GOING || session.promptSelection == selection) return
        session.promptSelection = selection
        ArcadeSounds.play(player, ModSounds.STACKER_SELECT.get(), 1.0f, 1.0f)
        sendState(player)
    }

    private fun setupRow(session: BlockStackerSession) {
        // The new segment is no longer than the blocks that survived, capped for each row.
        // Example: 3 survivors reaching row 3 become a length of 2.
        session.currentLength = allowedBlocksForRow(session.currentRow, session.blocksLeft)
        session.blocksLeft = session.currentLength
        // A random side is chosen for the start. Starting on the right places the segment against
        // the right wall, so it moves left first.
        session.currentLeft = initialLeft(session.currentLength, Random.nextBoolean())
        // A segment touching the right wall must head left. Example: length 3 at left 4 reaches
        // column 6.
        session.direction = if (session.currentLeft >= COLUMNS - session.currentLength) {
            DIRECTION_LEFT
        } else {
            DIRECTION_RIGHT
        }
        session.speedFrameDelay = 0
        session.currentMask = maskFromLeftAndLength(session.currentLeft, session.currentLength)
        session.droppedMask = 0
    }

    /**
     * The cap is 3 blocks for rows 1 and 2, 2 for rows 3 and 4, and 1 from row 5 on. coerceIn
     * raises a count of 0 to 1.
     */
    private fun allowedBlocksForRow(row: Int, blocksLeft: Int): Int {
        val maxForRow = when {
            row >= 5 -> 1
            row >= 3 -> 2
            else -> 3
        }
        return blocksLeft.coerceIn(1, maxForRow)
    }

    /**
     * Right-side start: COLUMNS - length, e.g. 7 - 2 = 5 uses columns 5 and 6. Left-side starts
     * are fixed per length: 2 starts at 1, 3 at 0, and any other length at 2.
     */
    private fun initialLeft(length: Int, rightSide: Boolean): Int {
        return if (rightSide) {
            COLUMNS - length
        } else {
            when (length) {
                2 -> 1
                3 -> 0
                else -> 2
            }
        }
    }

    /**
     * Fewer frames per step means faster movement. Rows 1 to 5 are fixed, while rows 6, 7 and
     * anything above come from config.
     */
    private fun rowSpeedFrames(row: Int): Int = when (row) {
        1 -> 10
        2 -> 9
        3 -> 8
        4 -> 7
        5 -> 5
        6 -> DefaultConfig.blockStackerRow6SpeedFrames
        7 -> DefaultConfig.blockStackerRow7SpeedFrames
        else -> DefaultConfig.blockStackerRow8SpeedFrames
    }

    /**
     * Sets bits left through left+length-1. Example: left 2, length 3 gives 0b11100 = 28.
     */
    private fun maskFromLeftAndLength(left: Int, length: Int): Int {
        var mask = 0
        for (column in left until left + length) {
            mask = mask or (1 shl column)
        }
        return mask
    }

    private fun getSession(player: ServerPlayer): BlockStackerSession =
        SessionManager.getOrCreate(player.uuid, SESSION_TYPE)

    /**
     * Sends the whole board with the coin balance, cost and prize list on every call, so the
     * client needs no earlier packets to draw the screen.
     */
    private fun sendState(player: ServerPlayer) {
        val session = getSession(player)
        NetworkManager.sendToPlayer(
            player,
            BlockStackerStatePacket(
                coins = CoinEconomy.countArcadeCoins(player),
                cost = DefaultConfig.blockStackerCoinToPlay,
                prizes = listOf(
                    DefaultConfig.blockStackerRow6Prize,
                    DefaultConfig.blockStackerRow7Prize,
                    DefaultConfig.blockStackerRow8Prize
                ),
                state = session.state,
                currentRow = session.currentRow,
                blocksLeft = session.blocksLeft,
                currentMask = session.currentMask,
                droppedMask = session.droppedMask,
                rowMasks = session.rowMasks,
                payout = session.payout,
                promptSelection = session.promptSelection,
                tickCounter = session.tickCounter,
                message = session.message
            )
        )
    }

    /**
     * Gives the message each state shows, used when a quit session is reopened. A row result with
     * no blocks left reads "GAME OVER".
     */
    private fun messageForState(session: BlockStackerSession): String = when (session.state) {
        STATE_PLAYING -> "STACK"
        STATE_ROW_RESULT -> if (session.blocksLeft > 0) "LOCKED" else "GAME OVER"
        STATE_KEEP_GOING -> "KEEP GOING"
        STATE_CONTINUE_DELAY -> "STACK"
        STATE_GAME_OVER -> "GAME OVER"
        STATE_WIN -> "WINNER"
        STATE_FINISHED -> "FINISHED"
        else -> "TITLE"
    }

    /**
     * Closing resets only games that are already decided, including a row result with no blocks
     * left that is waiting to become game over. Games still in play are kept.
     */
    private fun shouldResetOnClose(session: BlockStackerSession): Boolean =
        session.state == STATE_FINISHED ||
            session.state == STATE_GAME_OVER ||
            session.state == STATE_WIN ||
            (session.state == STATE_ROW_RESULT && session.blocksLeft <= 0)

    /**
     * screenOpen is set back to true after the reset so tickAll keeps advancing this session and
     * sending its state.
     */
    private fun resetToTitle(session: BlockStackerSession) {
        session.reset()
        session.screenOpen = true
    }
}
