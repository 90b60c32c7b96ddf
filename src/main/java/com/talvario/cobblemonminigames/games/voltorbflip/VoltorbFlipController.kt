/*
 * Runs the server side of a per-player Voltorb Flip game on a 5x5 board of hidden cards worth 0
 * (Voltorb), 1, 2 or 3, where the product of the revealed cards becomes the board's winnings.
 * Client input reaches handleAction as an action code plus a cell index. The session's phase and
 * whether a board exists decide whether that input starts, moves, writes a note, reveals,
 * continues or leaves, and most handled actions end by sending a full state packet. tickAll
 * resends state for open screens and counts down the loss display. A run starts only after the
 * entry cost is paid in arcade coins, and banked winnings, capped at 9999, are paid only when the
 * player leaves after clearing a board.
 */
package com.talvario.cobblemonminigames.games.voltorbflip

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.ArcadeGameRegistry
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.voltorbflip.network.OpenVoltorbFlipPacket
import com.talvario.cobblemonminigames.games.voltorbflip.network.VoltorbFlipStatePacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds
import dev.architectury.networking.NetworkManager
import kotlin.random.Random
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

object VoltorbFlipController {
    /**
     * The same session type is passed to getOrCreate and forEachActiveSession, so both reach the
     * same per-player VoltorbFlipSession.
     */
    private val SESSION_TYPE = SessionType(::VoltorbFlipSession)

    const val PHASE_READY = -1
    const val PHASE_PLAYING = 0
    const val PHASE_WIN = 1
    const val PHASE_LOSE = 2

    /**
     * Codes compared against handleAction's action argument; ACTION_B and ACTION_QUIT are always
     * handled alike.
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

    private const val WIN_RESULT_TICKS = 50
    /**
     * Counted down once per tickAll pass while in PHASE_LOSE, after which the run ends with no
     * payout.
     */
    private const val LOSS_RESULT_TICKS = 14
    /**
     * A Voltorb card is the value 0, so it also adds nothing to the row and column sums.
     */
    private const val VOLTORB = 0
    private const val MAX_WINNINGS = 9999

    // Per level: possible (twos, threes, voltorbs) layouts for a board.
    private val spawnCounts = arrayOf(
        arrayOf(Triple(3, 1, 6), Triple(0, 3, 6), Triple(5, 0, 6), Triple(2, 2, 6), Triple(4, 1, 6)),
        arrayOf(Triple(1, 3, 7), Triple(6, 0, 7), Triple(3, 2, 7), Triple(0, 4, 7), Triple(5, 1, 7)),
        arrayOf(Triple(2, 3, 8), Triple(7, 0, 8), Triple(4, 2, 8), Triple(1, 4, 8), Triple(6, 1, 8)),
        arrayOf(Triple(3, 3, 8), Triple(0, 5, 8), Triple(8, 0, 10), Triple(5, 2, 10), Triple(2, 4, 10)),
        arrayOf(Triple(7, 1, 10), Triple(4, 3, 10), Triple(1, 5, 10), Triple(9, 0, 10), Triple(6, 2, 10)),
        arrayOf(Triple(3, 4, 10), Triple(0, 6, 10), Triple(8, 1, 10), Triple(5, 3, 10), Triple(2, 5, 10)),
        arrayOf(Triple(7, 2, 10), Triple(4, 4, 10), Triple(1, 6, 10), Triple(9, 1, 10), Triple(6, 3, 10)),
        arrayOf(Triple(0, 7, 10), Triple(8, 2, 10), Triple(5, 4, 10), Triple(2, 6, 10), Triple(7, 3, 10))
    )

    /**
     * Does nothing while the game is disabled; an existing 25-card board is kept, so a screen
     * closed mid-board resumes where it was.
     */
    fun open(player: ServerPlayer) {
        if (!ArcadeGameRegistry.isEnabled(ArcadeGame.VOLTORB_FLIP)) return
        val session = getSession(player)
        if (session.values.size != 25) session.reset()
        session.screenOpen = true
        player.closeContainer()
        NetworkManager.sendToPlayer(player, OpenVoltorbFlipPacket())
        sendState(player)
    }

    fun handleAction(player: ServerPlayer, action: Int, value: Int) {
        val session = getSession(player)
        // Without a board, only paying to start or leaving is possible.
        if (session.values.size != 25) {
            when (action) {
                ACTION_A -> startRun(player, session)
                ACTION_B, ACTION_QUIT -> closeScreen(player, session)
            }
            if (session.screenOpen) sendState(player)
            return
        }

        // After a cleared board, A goes on to the next level with banked winnings kept, while B or
        // quit ends the run and pays out.
        if (session.phase == PHASE_WIN) {
            when (action) {
                ACTION_A -> continueRun(session)
                ACTION_B, ACTION_QUIT -> endRun(player, session, true)
            }
            if (session.screenOpen) sendState(player)
            return
        }

        when (action) {
            ACTION_B, ACTION_QUIT -> {
                // Leaving during the loss display ends the run at once; otherwise leaving only
                // hides the screen and keeps the board.
                if (session.phase == PHASE_LOSE) endRun(player, session, false)
                else closeScreen(player, session)
            }

            else -> {
                // Input other than leaving is ignored outside PHASE_PLAYING, and no state is sent
                // for it.
                if (session.phase != PHASE_PLAYING) return
                when (action) {
                    ACTION_LEFT -> move(player, session, -1, 0)
                    ACTION_RIGHT -> move(player, session, 1, 0)
                    ACTION_UP -> move(player, session, 0, -1)
                    ACTION_DOWN -> move(player, session, 0, 1)
                    ACTION_NOTE_PREV -> changeWriteValue(player, session, -1)
                    ACTION_NOTE_NEXT -> changeWriteValue(player, session, 1)
                    ACTION_A -> activate(player, session, value)
                }
                sendState(player)
            }
        }
    }

    private fun startRun(player: ServerPlayer, session: VoltorbFlipSession) {
        // On failed payment no board is built, so the next A tries to pay again.
        if (!CoinEconomy.consumeArcadeCoins(player, entryCost())) {
            session.phase = PHASE_READY
            session.message = "NO COINS"
            return
        }
        session.level = 1
        session.bankedWinnings = 0
        session.boardWinnings = 0
        session.winnings = 0
        newBoard(session)
    }

    fun tickAll(server: MinecraftServer) {
        SessionManager.forEachActiveSession(server, ArcadeGame.VOLTORB_FLIP, SESSION_TYPE) { player, session ->
            if (!session.screenOpen) return@forEachActiveSession
            // tickCounter is only forwarded to the client in the state packet.
            session.tickCounter++
            if (session.phase == PHASE_LOSE) {
                session.resultTicks--
                if (session.resultTicks <= 0) {
                    endRun(player, session, false)
                    return@forEachActiveSession
                }
            }
            // State is resent on every pass, including passes with no input.
            sendState(player)
        }
    }

    private fun move(player: ServerPlayer, session: VoltorbFlipSession, dx: Int, dy: Int) {
        // Each axis is clamped to 0..4, and the sound plays only on real movement, so pushing
        // against an edge is silent.
        val nextX = (session.cursorX + dx).coerceIn(0, 4)
        val nextY = (session.cursorY + dy).coerceIn(0, 4)
        if (nextX != session.cursorX || nextY != session.cursorY) {
            session.cursorX = nextX
            session.cursorY = nextY
            ArcadeSounds.play(player, ModSounds.VOLTORB_FLIP_SCROLL.get(), 0.7f, 1.0f)
        }
    }

    private fun changeWriteValue(player: ServerPlayer, session: VoltorbFlipSession, delta: Int) {
        // writeValue 0 means reveal mode, and 1 to 4 pick a memo value.
        val next = (session.writeValue + delta).coerceIn(0, 4)
        if (next != session.writeValue) {
            session.writeValue = next
            ArcadeSounds.play(player, ModSounds.VOLTORB_FLIP_SELECT.get(), 0.7f, 1.0f)
        }
    }

    private fun activate(player: ServerPlayer, session: VoltorbFlipSession, requestedIndex: Int) {
        // An index outside 0..24 falls back to the cursor cell; index 13 moves the cursor to x 3,
        // y 2.
        val index = if (requestedIndex in 0..24) requestedIndex else session.cursorY * 5 + session.cursorX
        session.cursorX = index % 5
        session.cursorY = index / 5
        // Revealed cells accept neither notes nor reveals.
        if (session.shown[index]) return

        if (session.writeValue > 0) {
            // Notes are a bitmask; toggle the bit for the selected memo value.
            session.notes[index] = session.notes[index] xor (1 shl (session.writeValue - 1))
            ArcadeSounds.play(player, ModSounds.VOLTORB_FLIP_NOTE.get(), 0.7f, 1.0f)
            return
        }

        session.shown[index] = true
        val card = session.values[index]
        if (card == VOLTORB) {
            // A Voltorb wipes banked winnings from earlier levels as well, so nothing is paid when
            // the run ends.
            session.bankedWinnings = 0
            session.boardWinnings = 0
            session.winnings = 0
            session.phase = PHASE_LOSE
            session.resultTicks = LOSS_RESULT_TICKS
            session.message = "LOSE"
            ArcadeSounds.play(player, ModSounds.VOLTORB_FLIP_EXPLOSION.get(), 0.8f, 1.0f)
            return
        }

        // The first non-Voltorb card sets the total, later 2s and 3s multiply it and 1s leave it
        // unchanged; revealing 1, then 3, then 2 gives 1, 3, 6.
        session.boardWinnings = when {
            session.boardWinnings == 0 -> card
            card > 1 -> session.boardWinnings * card
            else -> session.boardWinnings
        }

        updateWinnings(session)
        ArcadeSounds.play(player, ModSounds.VOLTORB_FLIP_REVEAL.get(), 0.7f, 1.0f)

        // A board counts as cleared once every 2 and 3 is revealed; hidden 1s and Voltorbs don't
        // matter.
        val done = session.values.indices.none { !session.shown[it] && session.values[it] > 1 }
        if (done) {
            session.shown.fill(true)
            // winnings is already capped at MAX_WINNINGS by updateWinnings, so the banked amount
            // never exceeds it.
            session.bankedWinnings = session.winnings
            session.boardWinnings = 0
            session.phase = PHASE_WIN
            session.resultTicks = WIN_RESULT_TICKS
            session.message = "WIN"
            MiniGamesArcade.LOGGER.info("Voltorb Flip level win: player=${player.name.string}, level=${session.level}, winnings=${session.bankedWinnings}")
            ArcadeSounds.play(player, ModSounds.VOLTORB_FLIP_WIN.get(), 0.8f, 1.0f)
        }
    }

    private fun continueRun(session: VoltorbFlipSession) {
        // Level stops at 8, the number of rows in spawnCounts.
        session.level = (session.level + 1).coerceAtMost(8)
        session.boardWinnings = 0
        session.winnings = session.bankedWinnings
        newBoard(session)
    }

    private fun endRun(player: ServerPlayer, session: VoltorbFlipSession, payOut: Boolean) {
        // A run ended after a loss passes false and pays nothing.
        val payout = if (payOut) session.bankedWinnings.coerceIn(0, MAX_WINNINGS) else 0
        if (payout > 0) {
            CoinEconomy.giveArcadeCoins(player, payout)
            MiniGamesArcade.LOGGER.info("Voltorb Flip payout: player=${player.name.string}, level=${session.level}, payout=$payout")
        }
        session.screenOpen = false
        SessionManager.deactivateGame(player, ArcadeGame.VOLTORB_FLIP)
        // QUIT is sent before reset, so the last packet still shows the final board.
        sendState(player, "QUIT")
        session.reset()
    }

    private fun closeScreen(player: ServerPlayer, session: VoltorbFlipSession) {
        // Unlike endRun, this does not reset the session, so level, winnings and the board stay
        // stored.
        session.screenOpen = false
        SessionManager.deactivateGame(player, ArcadeGame.VOLTORB_FLIP)
        sendState(player, "QUIT")
    }

    private fun updateWinnings(session: VoltorbFlipSession) {
        session.winnings = (session.bankedWinnings + session.boardWinnings).coerceAtMost(MAX_WINNINGS)
    }

    private fun newBoard(session: VoltorbFlipSession) {
        // Every cell starts as 1, and place only writes into cells still holding 1, so each
        // special card gets its own cell.
        session.values = MutableList(25) { 1 }
        session.shown = MutableList(25) { false }
        session.notes = MutableList(25) { 0 }

        // The level picks its row, clamped to the table, and one of its five triples is chosen at
        // random; Triple(3, 1, 6) places three 2s, one 3 and six Voltorbs, leaving fifteen 1s.
        val spawn = spawnCounts[(session.level - 1).coerceIn(0, spawnCounts.lastIndex)].random()
        val twos = spawn.first
        val threes = spawn.second
        val bombs = spawn.third
        // Voltorbs are placed first. Every triple adds up to at most 20 cards, so free cells
        // always remain.
        place(session.values, VOLTORB, bombs)
        place(session.values, 2, twos)
        place(session.values, 3, threes)

        session.phase = PHASE_PLAYING
        session.resultTicks = 0
        session.message = "PLAY"
        session.cursorX = 2
        session.cursorY = 2
        session.writeValue = 0
        // Sets winnings to the banked amount, since board winnings are 0 here.
        updateWinnings(session)
    }

    /**
     * Tries random cells until one still holds 1, which ends only while enough 1-cells are left
     * for count.
     */
    private fun place(values: MutableList<Int>, value: Int, count: Int) {
        repeat(count) {
            var index: Int
            do {
                index = Random.nextInt(25)
            } while (values[index] != 1)
            values[index] = value
        }
    }

    private fun getSession(player: ServerPlayer): VoltorbFlipSession =
        SessionManager.getOrCreate(player.uuid, SESSION_TYPE)

    private fun sendState(player: ServerPlayer, override: String? = null) {
        val session = getSession(player)
        val hasBoard = session.values.size == 25
        val publicValues = if (hasBoard) {
            // Unrevealed cards go out as -1, so the client never receives hidden values.
            session.values.indices.map { if (session.shown[it]) session.values[it] else -1 }
        } else {
            emptyList()
        }

        // The row and column hints come from the full hidden board, not only from revealed cards.
        NetworkManager.sendToPlayer(
            player,
            VoltorbFlipStatePacket(
                session.winnings,
                CoinEconomy.countArcadeCoins(player),
                entryCost(),
                session.level,
                session.phase,
                session.cursorX,
                session.cursorY,
                session.writeValue,
                session.winnings,
                session.tickCounter,
                session.resultTicks,
                publicValues,
                session.notes,
                if (hasBoard) (0 until 5).map { line -> countValue(session.values, line, row = true) } else emptyList(),
                if (hasBoard) (0 until 5).map { line -> countVoltorbs(session.values, line, row = true) } else emptyList(),
                if (hasBoard) (0 until 5).map { line -> countValue(session.values, line, row = false) } else emptyList(),
                if (hasBoard) (0 until 5).map { line -> countVoltorbs(session.values, line, row = false) } else emptyList(),
                override ?: session.message
            )
        )
    }

    /**
     * row true walks row line, and false walks column line; column 2 reads indices 2, 7, 12, 17
     * and 22.
     */
    private fun countValue(values: List<Int>, line: Int, row: Boolean): Int {
        var sum = 0
        for (offset in 0 until 5) {
            val index = if (row) line * 5 + offset else offset * 5 + line
            sum += values[index].coerceAtLeast(0)
        }
        return sum
    }

    private fun countVoltorbs(values: List<Int>, line: Int, row: Boolean): Int =
        (0 until 5).count { offset ->
            val index = if (row) line * 5 + offset else offset * 5 + line
            values[index] == VOLTORB
        }

    /**
     * Read from the config on every call, so a config change applies to the next run and the next
     * packet.
     */
    private fun entryCost(): Int = DefaultConfig.voltorbFlipCoinToPlay
}
