/*
 * Runs a per-player Snake game on the server. open and handleAction take client input, tickAll
 * advances each active session whose screen is open, and sendState sends a full snapshot back
 * after each change. Each tile of movement spans MOVE_FRAMES ticks: on the first tick the buffered
 * direction is applied and the target cell tested, and on the last the body shifts one tile and
 * may eat a berry. A crash pays out once, then a game-over countdown plays a fanfare and resets
 * the session, and no restart is allowed until it ends. All game state lives in the SnakeSession
 * that SessionManager keeps per player UUID.
 */
package com.talvario.cobblemonminigames.games.snake

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.ArcadeGameRegistry
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.snake.network.OpenSnakePacket
import com.talvario.cobblemonminigames.games.snake.network.SnakeStatePacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds
import dev.architectury.networking.NetworkManager
import kotlin.random.Random
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

object SnakeController {

    /**
     * Factory SessionManager uses to build a new SnakeSession when a player's UUID has no session
     * yet.
     */
    private val SESSION_TYPE = SessionType { SnakeSession() }


    /**
     * Direction codes used in ACTION_DIRECTION values and in the state packet; dy gives DOWN as
     * +1, so y grows toward the bottom row.
     */
    const val UP = 1
    const val RIGHT = 2
    const val DOWN = 0
    const val LEFT = 3


    /**
     * Action codes from the client; handleAction ignores any other code, including 2.
     */
    private const val ACTION_START = 0
    private const val ACTION_DIRECTION = 1
    private const val ACTION_QUIT = 3


    /**
     * The board is 9 by 8, which is 72 cells; growth stops at 40 segments, while score keeps
     * rising up to its cap of 99.
     */
    private const val WIDTH = 9
    private const val HEIGHT = 8
    private const val MAX_LENGTH = 40
    /**
     * With a countdown of 80, the fanfare fires when it reaches 68, which is 12 ticks after the
     * crash.
     */
    private const val MOVE_FRAMES = 8
    private const val GAME_OVER_SOUND_TICKS = 80
    private const val GAME_OVER_FANFARE_TICK = 68

    fun open(player: ServerPlayer) {
        if (!ArcadeGameRegistry.isEnabled(ArcadeGame.SNAKE)) return

        val session = getSession(player)
        session.screenOpen = true
        player.closeContainer()
        ArcadeSounds.play(player, ModSounds.SNAKE_ONIX_CRY.get(), 0.85f, 1f)
        NetworkManager.sendToPlayer(player, OpenSnakePacket())
        sendState(player)
    }

    fun handleAction(player: ServerPlayer, action: Int, value: Int) {
        val session = getSession(player)

        when (action) {
            ACTION_START -> start(player, session)
            ACTION_DIRECTION -> setDirection(session, value)
            ACTION_QUIT -> {
                // Read before anything changes, so only a finished game is cleared, and only after
                // the QUIT snapshot has gone out with its final score and payout; a run still in
                // progress is left untouched.
                val resetAfterClose = session.gameOver
                session.screenOpen = false
                SessionManager.deactivateGame(player, ArcadeGame.SNAKE)
                sendState(player, "QUIT")
                if (resetAfterClose) {
                    session.reset()
                }
            }
        }
    }

    private fun start(
        player: ServerPlayer,
        session: SnakeSession
    ) {
        // Refuses a start mid-run and during the game-over countdown, so no coins are taken while
        // the last result is still playing out.
        if (session.running || session.gameOverSoundTicks > 0) return

        if (!CoinEconomy.consumeArcadeCoins(player, DefaultConfig.snakeCoinToPlay)) {
            session.message = "NO COINS"
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 1f, 1f)
            sendState(player)
            return
        }

        // The flags are set after reset, so screenOpen ends up true whatever reset does to it, and
        // the berry is placed against the fresh body.
        session.reset()
        session.screenOpen = true
        session.running = true
        session.message = "START"
        createBerry(session)

        ArcadeSounds.play(player, ModSounds.SNAKE_START.get(), 1f, 1f)
        MiniGamesArcade.LOGGER.info("Snake started: player=${player.name.string}")
        sendState(player)
    }

    fun tickAll(server: MinecraftServer) {
        SessionManager.forEachActiveSession(server, ArcadeGame.SNAKE, SESSION_TYPE) { player, session ->
            if (!session.screenOpen) {
                return@forEachActiveSession
            }

            // && binds tighter than ||, so this reads (running and not over) or counting down;
            // idle sessions get neither ticks nor packets.
            if (session.running && !session.gameOver || session.gameOverSoundTicks > 0) {
                tick(player, session)
                sendState(player)
            }
        }
    }

    private fun setDirection(session: SnakeSession, direction: Int) {
        // Reversals are refused against the direction in effect, not the buffered one; tick checks
        // again when it applies the buffer.
        if (!session.running || session.gameOver || direction !in 0..3) return

        if (isOpposite(direction, session.direction)) return

        session.pendingDirection = direction
    }

    private fun tick(player: ServerPlayer, session: SnakeSession) {
        // Counts every tick, including countdown ticks.
        session.tickCounter++

        if (session.gameOverSoundTicks > 0) {
            session.gameOverSoundTicks--
            if (session.gameOverSoundTicks == GAME_OVER_FANFARE_TICK) {
                ArcadeSounds.play(player, ModSounds.SNAKE_GAME_OVER.get(), 1f, 1f)
            }
            if (session.gameOverSoundTicks <= 0) {
                resetToReady(session)
            }
            return
        }

        if (!session.running || session.gameOver) return

        // moveProgress 0 marks the start of a step, so a losing move ends the game here before
        // moveProgress advances at all.
        if (session.moveProgress == 0) {
            if (!isOpposite(session.pendingDirection, session.direction)) {
                session.direction = session.pendingDirection
            }

            val nextX = session.snakeX.first() + dx(session.direction)
            val nextY = session.snakeY.first() + dy(session.direction)

            // Example: a head at x=8 moving RIGHT gives nextX=9, which lies outside 0 until 9, so
            // the game ends.
            if (nextX !in 0 until WIDTH || nextY !in 0 until HEIGHT || hitsBody(session, nextX, nextY)) {
                gameOver(player, session)
                return
            }

            beginMovement(session)
        }

        // Progress runs from 1 to 8, so the tile shift happens on the eighth tick of each step and
        // progress then returns to 0.
        session.moveProgress++

        if (session.moveProgress >= MOVE_FRAMES) {
            stepToNextTile(player, session)
        }
    }

    private fun stepToNextTile(player: ServerPlayer, session: SnakeSession) {
        // Snapshots are taken before anything is overwritten, so each segment takes its
        // predecessor's old cell and growth can reuse the old tail's cell and direction.
        val previousX = session.snakeX.toList()
        val previousY = session.snakeY.toList()
        val previousDirections = session.segmentDirections.toList()
        val nextHeadX = previousX.first() + dx(session.direction)
        val nextHeadY = previousY.first() + dy(session.direction)

        session.snakeX[0] = nextHeadX
        session.snakeY[0] = nextHeadY

        for (index in 1 until session.snakeX.size) {
            session.snakeX[index] = previousX[index - 1]
            session.snakeY[index] = previousY[index - 1]
        }

        session.moveProgress = 0

        if (nextHeadX == session.berryX && nextHeadY == session.berryY) {
            session.score = (session.score + 1).coerceAtMost(99)

            // The new segment is appended at the old tail cell, which the body has just left, so
            // no overlap is created; at 40 segments only the score rises.
            if (session.snakeX.size < MAX_LENGTH) {
                session.snakeX.add(previousX.last())
                session.snakeY.add(previousY.last())
                session.segmentDirections.add(previousDirections.last())
                session.bodyVariants.add(Random.nextInt(4))
            }

            ArcadeSounds.play(player, ModSounds.SNAKE_BERRY.get(), 0.65f, 1f)
            createBerry(session)
        }
    }

    /**
     * Runs at the start of a step, while positions shift only at its end. The head takes the
     * current direction and every other entry takes the value of the segment ahead of it.
     */
    private fun beginMovement(session: SnakeSession) {
        val previousDirections = session.segmentDirections.toList()
        session.segmentDirections[0] = session.direction

        for (index in 1 until session.segmentDirections.size) {
            session.segmentDirections[index] = previousDirections[index - 1]
        }
    }

    private fun gameOver(player: ServerPlayer, session: SnakeSession) {
        session.running = false
        session.gameOver = true
        session.message = "GAME OVER"
        session.gameOverSoundTicks = GAME_OVER_SOUND_TICKS
        finishAndPay(player, session)
        ArcadeSounds.play(player, ModSounds.SNAKE_WALL_HIT.get(), 0.65f, 1f)
        MiniGamesArcade.LOGGER.info(
            "Snake game over: player=${player.name.string}, score=${session.score}, payout=${session.payout}"
        )
    }

    private fun finishAndPay(
        player: ServerPlayer,
        session: SnakeSession
    ) {
        // paid limits the payout to once per game; scorePayout derives the amount from the score
        // and the configured multiplier.
        if (!session.paid) {
            session.paid = true
            session.payout = CoinEconomy.scorePayout(session.score, DefaultConfig.snakeMultiplier)
            CoinEconomy.giveArcadeCoins(player, session.payout)
        }

        // Sets running to false even when the payout was already made.
        session.running = false
    }

    private fun resetToReady(session: SnakeSession) {
        session.reset()
        // Keeps the screen marked open after reset, so the session stays visible to tickAll and
        // ready for a new start.
        session.screenOpen = true
    }

    private fun createBerry(session: SnakeSession) {
        val occupied = session.snakeX.indices.map { index ->
            session.snakeX[index] to session.snakeY[index]
        }.toSet()

        val available = mutableListOf<Pair<Int, Int>>()

        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                // The three top-left cells are never offered for a berry, and neither is any cell
                // the body covers.
                val headSpawnExclusion = x == 0 && y == 0 || x == 1 && y == 0 || x == 0 && y == 1
                if (!headSpawnExclusion && (x to y) !in occupied) {
                    available.add(x to y)
                }
            }
        }

        // If no cell is free, the berry falls back to (0,0).
        val selected = available.randomOrNull() ?: (0 to 0)
        session.berryX = selected.first
        session.berryY = selected.second
        session.berryVariant = Random.nextInt(3)
    }

    private fun hitsBody(session: SnakeSession, x: Int, y: Int): Boolean {
        // Only indices 1 through size-2 are tested: the head is the mover, and the tail leaves its
        // cell in the same step, so moving into it is allowed. With 1 or 2 segments the range is
        // empty; with 5 segments, indices 1 to 3 are tested.
        for (index in 1 until (session.snakeX.size - 1).coerceAtLeast(1)) {
            if (session.snakeX[index] == x && session.snakeY[index] == y) {
                return true
            }
        }

        return false
    }

    private fun isOpposite(first: Int, second: Int): Boolean {
        return (first == DOWN && second == UP) ||
            (first == UP && second == DOWN) ||
            (first == LEFT && second == RIGHT) ||
            (first == RIGHT && second == LEFT)
    }

    /**
     * Any code outside the four directions yields 0 here and in dy, so the head would stay put.
     */
    private fun dx(direction: Int): Int {
        return when (direction) {
            RIGHT -> 1
            LEFT -> -1
            else -> 0
        }
    }

    private fun dy(direction: Int): Int {
        return when (direction) {
            DOWN -> 1
            UP -> -1
            else -> 0
        }
    }

    private fun getSession(player: ServerPlayer): SnakeSession {
        return SessionManager.getOrCreate(player.uuid, SESSION_TYPE)
    }

    /**
     * The lists are copied with toList, so the packet never holds the session's mutable lists;
     * messageOverride replaces the stored message for this packet only, as QUIT does, and the coin
     * count is read fresh on each send.
     */
    private fun sendState(player: ServerPlayer, messageOverride: String? = null) {
        val session = getSession(player)

        NetworkManager.sendToPlayer(
            player,
            SnakeStatePacket(
                coins = CoinEconomy.countArcadeCoins(player),
                cost = DefaultConfig.snakeCoinToPlay,
                score = session.score,
                payout = session.payout,
                running = session.running,
                gameOver = session.gameOver,
                direction = session.direction,
                pendingDirection = session.pendingDirection,
                moveProgress = session.moveProgress,
                berryX = session.berryX,
                berryY = session.berryY,
                berryVariant = session.berryVariant,
                snakeX = session.snakeX.toList(),
                snakeY = session.snakeY.toList(),
                segmentDirections = session.segmentDirections.toList(),
                bodyVariants = session.bodyVariants.toList(),
                tickCounter = session.tickCounter,
                message = messageOverride ?: session.message
            )
        )
    }
}
