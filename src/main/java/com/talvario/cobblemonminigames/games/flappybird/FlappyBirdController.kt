/*
 * Runs a server-side Flappy Bird arcade game for each player, keeping each player's progress in a
 * FlappyBirdSession that SessionManager fetches or creates. Client packets arrive as action codes
 * in handleAction. tickAll advances each session whose screen is open and sends a full
 * FlappyBirdStatePacket snapshot after every tick. A run moves through countdown, playing, stop,
 * rotation and game over, and may show a hi-score screen before the session resets with its hi
 * score kept. Coins are taken when a run starts, and a score-based payout is given at the crash.
 */
package com.talvario.cobblemonminigames.games.flappybird

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.ArcadeGameRegistry
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.flappybird.network.FlappyBirdStatePacket
import com.talvario.cobblemonminigames.games.flappybird.network.OpenFlappyBirdPacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds
import dev.architectury.networking.NetworkManager
import kotlin.random.Random
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

object FlappyBirdController {
    /**
     * Factory handed to SessionManager, so getSession and tickAll create and find the same kind of
     * session.
     */
    private val SESSION_TYPE: SessionType<FlappyBirdSession> = SessionType { FlappyBirdSession() }

    /**
     * During a run the states advance in this numeric order: a crash leads from PLAYING through
     * STOP and ROTATION to GAME_OVER, and only a new best score adds HI_SCORE before the reset.
     */
    const val STATE_READY: Int = 0
    const val STATE_COUNTDOWN: Int = 1
    const val STATE_PLAYING: Int = 2
    const val STATE_STOP: Int = 3
    const val STATE_ROTATION: Int = 4
    const val STATE_GAME_OVER: Int = 5
    const val STATE_HI_SCORE: Int = 6

    private const val ACTION_START = 0
    private const val ACTION_FLAP = 1
    private const val ACTION_QUIT = 2

    /**
     * Vertical positions grow downward, since a flap sets a negative speed and gravity adds to it.
     * This value is therefore the smallest posY allowed outside an obstacle column, and
     * MIN_Y_POSITION is the largest.
     */
    private const val MAX_Y_POSITION = 10
    private const val MIN_Y_POSITION = 140
    private const val GRAVITY = 1
    /**
     * Assigned to speedY rather than added, so every flap gives the same upward jump whatever the
     * current fall speed.
     */
    private const val FLAP_STRENGTH = -6
    private const val INITIAL_SHOVE = 10
    private const val MAX_FALL_SPEED = 4

    /**
     * Ticks that each countdown number stays on screen.
     */
    private const val COUNTDOWN_STEP_TICKS = 16

    /**
     * Does nothing when the game is disabled. Otherwise it marks the screen open, which tickAll
     * requires before it advances the session, and sends an initial snapshot after the open
     * packet.
     */
    fun open(player: ServerPlayer) {
        if (!ArcadeGameRegistry.isEnabled(ArcadeGame.FLAPPY_BIRD)) {
            return
        }
        getSession(player).screenOpen = true
        player.closeContainer()
        NetworkManager.sendToPlayer(player, OpenFlappyBirdPacket())
        sendState(player)
    }

    fun handleAction(player: ServerPlayer, action: Int) {
        val session = getSession(player)
        // Unknown action codes are ignored.
        when (action) {
            ACTION_START -> start(player, session)
            ACTION_FLAP -> flap(player, session)
            ACTION_QUIT -> {
                // The reset is decided before the state changes and runs only after the QUIT
                // snapshot is sent, so the client still receives the final score and state of an
                // ended run.
                val resetAfterClose = shouldResetOnClose(session)
                session.screenOpen = false
                SessionManager.deactivateGame(player, ArcadeGame.FLAPPY_BIRD)
                sendState(player, "QUIT")
                if (resetAfterClose) {
                    resetAfterTerminalClose(session)
                }
            }
        }
    }

    fun tickAll(server: MinecraftServer) {
        SessionManager.forEachActiveSession(
            server,
            ArcadeGame.FLAPPY_BIRD,
            SESSION_TYPE,
        ) { player, session ->
            if (!session.screenOpen || session.state == STATE_READY) {
                // Idle READY sessions are not ticked, so they get no snapshots until an action
                // sends one.
                return@forEachActiveSession
            }

            tick(player, session)
            sendState(player)
        }
    }

    private fun start(player: ServerPlayer, session: FlappyBirdSession) {
        // Start is refused while a run or its crash animation is in progress, and during the timed
        // part of the game over and hi score screens. It is accepted from READY, or from those
        // screens once their delay has run out.
        if (
            session.state == STATE_COUNTDOWN
            || session.state == STATE_PLAYING
            || session.state == STATE_STOP
            || session.state == STATE_ROTATION
            || (session.state == STATE_GAME_OVER && session.timerDelay > 0)
            || (session.state == STATE_HI_SCORE && session.timerDelay > 0)
        ) {
            return
        }

        // Coins are taken before anything is reset, so a failed payment leaves the session's state
        // and score untouched and only shows the NO COINS message.
        if (!CoinEconomy.consumeArcadeCoins(player, DefaultConfig.flappyBirdCoinToPlay)) {
            session.message = "NO COINS"
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 1.0f, 1.0f)
            sendState(player)
            return
        }

        val hiScore = session.hiScore
        // reset() is followed by restoring screenOpen and the saved hi score, so both carry into
        // the new run.
        session.reset()
        session.screenOpen = true
        session.hiScore = hiScore
        session.state = STATE_COUNTDOWN
        session.message = "START"
        ArcadeSounds.play(player, ModSounds.FLAPPY_BUTTERFREE_CRY.get(), 1.0f, 1.0f)
        MiniGamesArcade.LOGGER.info("Flappy Bird started: player=${player.name.string}")
        sendState(player)
    }

    private fun flap(player: ServerPlayer, session: FlappyBirdSession) {
        // On the idle and end screens a flap acts as a start request, still subject to start's
        // guards. During the countdown and the crash animation it is ignored.
        if (session.state == STATE_READY || session.state == STATE_GAME_OVER || session.state == STATE_HI_SCORE) {
            start(player, session)
            return
        }

        if (session.state != STATE_PLAYING) {
            return
        }

        session.speedY = FLAP_STRENGTH
        ArcadeSounds.play(player, ModSounds.FLAPPY_FLAP.get(), 0.75f, 1.0f)
    }

    private fun tick(player: ServerPlayer, session: FlappyBirdSession) {
        session.tickCounter += 1
        when (session.state) {
            STATE_COUNTDOWN -> tickCountdown(player, session)
            STATE_PLAYING -> {
                // Speed is in hundredths of a step per tick; accumulate to stay integer-only.
                session.speedAccumulator += speedHundredths(session)
                // Example with a speed of 150: the first tick gives 150, one step and a remainder
                // of 50. The next tick gives 200, two steps and 0, which averages 1.5 steps per
                // tick.
                val steps = session.speedAccumulator / 100
                session.speedAccumulator %= 100
                repeat(steps) {
                    // Checked before each step, because a crash switches to STOP and the remaining
                    // steps must not move the bird further.
                    if (session.state == STATE_PLAYING) {
                        tickPlaying(player, session)
                    }
                }
            }
            STATE_STOP -> tickStop(player, session)
            STATE_ROTATION -> tickRotation(player, session)
            STATE_GAME_OVER -> tickGameOver(player, session)
            STATE_HI_SCORE -> tickHiScore(session)
        }
    }

    private fun tickCountdown(player: ServerPlayer, session: FlappyBirdSession) {
        // Example from timer 2 with delay 0: the timer drops to 1 with the start sound and a
        // 16-tick delay, which then counts down. The timer then drops to 0, and the following tick
        // switches to PLAYING.
        if (session.timer > 0 && session.timerDelay > 0) {
            session.timerDelay -= 1
            return
        }

        if (session.timer > 1 && session.timerDelay == 0) {
            session.timer -= 1
            session.timerDelay = COUNTDOWN_STEP_TICKS
            when (session.timer) {
                1 -> ArcadeSounds.play(player, ModSounds.FLAPPY_START.get(), 1.0f, 1.0f)
                2, 3, 4 -> ArcadeSounds.play(player, ModSounds.FLAPPY_COUNTDOWN.get(), 1.0f, 1.0f)
            }
            return
        }

        if (session.timer == 1 && session.timerDelay == 0) {
            session.timer -= 1
            return
        }

        if (session.timer == 0 && session.timerDelay == 0) {
            session.state = STATE_PLAYING
            session.message = "PLAYING"
        }
    }

    private fun speedHundredths(session: FlappyBirdSession): Int {
        // Speed grows linearly with the score and is capped at the configured maximum. Long
        // arithmetic keeps the product from overflowing before the cap applies.
        val speed = DefaultConfig.flappyBirdSpeedBaseHundredths.toLong() +
            session.score.toLong() * DefaultConfig.flappyBirdSpeedStepHundredths.toLong()
        return speed.coerceAtMost(DefaultConfig.flappyBirdSpeedMaxHundredths.toLong()).toInt()
    }

    private fun tickPlaying(player: ServerPlayer, session: FlappyBirdSession) {
        scroll(session)
        updateObstacles(session)
        updateCollisionWindow(session)
        scoreIfPassed(player, session)
        updateTrail(session)

        // Gravity is applied only on alternating steps, so it acts at half the scroll rate.
        if (session.gravityDelay == 0) {
            applyGravity(player, session)
            session.gravityDelay = 1
        } else {
            session.gravityDelay -= 1
        }
    }

    private fun scroll(session: FlappyBirdSession) {
        // The foreground position wraps within 0 to 255, and obstacle rerolls, collision windows
        // and scoring all key off fixed values of it.
        session.scrollFg = (session.scrollFg + 1) % 256
        // Background drift is one sixteenth of foreground.
        session.scrollBgFrac += 16
        // The background advances one unit every sixteen steps.
        if (session.scrollBgFrac >= 256) {
            session.scrollBgFrac -= 256
            session.scrollBg = (session.scrollBg + 1) % 256
        }
    }

    private fun updateObstacles(session: FlappyBirdSession) {
        // Each obstacle's gap height is rerolled to a value from 1 to 5 at a scroll point outside
        // its own collision window, so it cannot change while the bird is passing it.
        if (session.scrollFg == 126) {
            session.obstacle1 = Random.nextInt(1, 6)
        }
        if (session.scrollFg == 252) {
            session.obstacle2 = Random.nextInt(1, 6)
        }
    }

    private fun updateCollisionWindow(session: FlappyBirdSession) {
        // Example: obstacle 3 inside its window gives maxY 42 and minY 84, a gap of 42. Outside
        // both windows, or with obstacle 0, the full screen range applies.
        val obstacle = when {
            session.scrollFg in 49..96 -> session.obstacle1
            session.scrollFg in 177..223 -> session.obstacle2
            else -> 0
        }
        if (obstacle in 1..5) {
            session.maxY = 18 + obstacle * 8
            session.minY = session.maxY + 42
        } else {
            session.maxY = MAX_Y_POSITION
            session.minY = MIN_Y_POSITION
        }
    }

    private fun scoreIfPassed(player: ServerPlayer, session: FlappyBirdSession) {
        // A point is scored just after each collision window ends. At 98 it needs obstacle1 to be
        // set, while at 225 obstacle2 is not checked.
        if (
            session.scrollFg == 225
            || (session.scrollFg == 98 && session.obstacle1 != 0)
        ) {
            // The note is chosen from the score before the increment, and the cap keeps the
            // increment from overflowing.
            playScoreNote(player, session.score)
            session.score = (session.score + 1).coerceAtMost(999_999_999)
        }
    }

    private fun applyGravity(player: ServerPlayer, session: FlappyBirdSession) {
        // Example right after a flap: speedY goes from -6 to -5 and the bird moves up 5.
        session.speedY += GRAVITY
        session.posY += session.speedY

        // Leaving the current bounds in either direction counts as a crash, including the narrowed
        // gap inside an obstacle window.
        if (session.posY > session.minY || session.posY < session.maxY) {
            crash(player, session)
            return
        }

        // The fall speed is clamped only after the crash check, so one step may move by more than
        // MAX_FALL_SPEED.
        if (session.speedY > MAX_FALL_SPEED) {
            session.speedY = MAX_FALL_SPEED
        }
    }

    private fun crash(player: ServerPlayer, session: FlappyBirdSession) {
        session.speedY = 0
        // The crash animation starts 6 units above the bird, and the shake runs for 15 ticks.
        session.damageY = session.posY - 6
        session.timerDelay = 15
        session.yUpdate = 4
        session.rotateToggle = false
        session.state = STATE_STOP
        session.message = "CRASH"
        // This must be computed before finishAndPay, which raises hiScore to the score and would
        // make the comparison false.
        session.newHiScorePending = session.score > session.hiScore
        finishAndPay(player, session)
        ArcadeSounds.play(player, ModSounds.FLAPPY_HIT.get(), 1.0f, 1.0f)
    }

    private fun tickStop(player: ServerPlayer, session: FlappyBirdSession) {
        // Shake pattern from the crash values: yUpdate 4 moves damageY up 1, then it alternates
        // down 2 and up 2 until the delay runs out.
        if (session.timerDelay > 0) {
            when (session.yUpdate) {
                2 -> {
                    session.damageY += session.yUpdate
                    session.yUpdate = 12
                }
                4 -> {
                    session.damageY -= 1
                    session.yUpdate = 2
                }
                12 -> {
                    session.damageY -= 2
                    session.yUpdate = 2
                }
            }
            session.timerDelay -= 1
            return
        }

        // After the shake, one extra tick sets the toggle, and the next tick clears the hop fields
        // and enters ROTATION.
        if (!session.rotateToggle) {
            session.rotateToggle = true
            return
        }

        session.jumping = false
        session.jumpHeight = 0
        session.velocity = 0
        session.fallSpeed = 0
        session.originalY = session.damageY
        session.state = STATE_ROTATION
        ArcadeSounds.play(player, ModSounds.FLAPPY_FAINT.get(), 1.0f, 1.0f)
    }

    private fun tickRotation(player: ServerPlayer, session: FlappyBirdSession) {
        // Fixed-point value 256 tracks integer 1.0 speed.
        session.damageRotation = (session.damageRotation + 8) % 360
        // Starts a single hop of up to 20 units on the first rotation tick. jumpHeight stays 20
        // afterwards, so the hop does not restart once it ends.
        if (!session.jumping && session.jumpHeight == 0) {
            session.jumping = true
            session.jumpHeight = 20
            session.velocity = 0
            session.fallSpeed = 0
            session.originalY = session.damageY
        }

        if (session.jumping) {
            // Integer division means the first three ticks move nothing, and the rise gains one
            // unit of speed every four ticks.
            session.velocity += 64
            session.damageY -= session.velocity / 256
            if (session.damageY < 0) {
                session.damageY = 0
                session.jumping = false
                session.velocity = 0
            }
            // The hop ends once it reaches its height, or when it is clamped at the top of the
            // screen.
            if (session.damageY <= session.originalY - session.jumpHeight && session.damageY > 0) {
                session.jumping = false
                session.velocity = 0
            }
            return
        }

        // The fall gains one unit of speed every two ticks, twice as fast as the rise. Once the
        // bird passes 175 it is pinned at 176 for the game over screen.
        session.fallSpeed += 128
        session.damageY += session.fallSpeed / 256
        if (session.damageY > 175) {
            session.damageY = 176
            session.timerDelay = 140
            session.state = STATE_GAME_OVER
            ArcadeSounds.play(player, ModSounds.FLAPPY_GAME_OVER.get(), 1.0f, 1.0f)
        }
    }

    private fun tickGameOver(player: ServerPlayer, session: FlappyBirdSession) {
        // Holds the game over screen for 140 ticks before choosing between the hi score screen and
        // a reset.
        if (session.timerDelay > 0) {
            session.timerDelay -= 1
            return
        }

        if (session.newHiScorePending) {
            session.hiScore = session.score
            session.newHiScorePending = false
            session.timerDelay = 100
            session.state = STATE_HI_SCORE
            session.message = "HI SCORE"
            ArcadeSounds.play(player, ModSounds.FLAPPY_HI_SCORE.get(), 1.0f, 1.0f)
            MiniGamesArcade.LOGGER.info(
                "Flappy Bird hi-score: player=${player.name.string}, score=${session.score}",
            )
            return
        }

        resetAfterTerminalAnimation(session)
    }

    private fun playScoreNote(player: ServerPlayer, score: Int) {
        // Successive scores climb a repeating eight-note scale, so score 8 plays the same note as
        // score 0. Note 5 is played quieter.
        val sound = when (score % 8) {
            0 -> ModSounds.FLAPPY_SCORE_C
            1 -> ModSounds.FLAPPY_SCORE_D
            2 -> ModSounds.FLAPPY_SCORE_E
            3 -> ModSounds.FLAPPY_SCORE_F
            4 -> ModSounds.FLAPPY_SCORE_G
            5 -> ModSounds.FLAPPY_SCORE_A
            6 -> ModSounds.FLAPPY_SCORE_B
            else -> ModSounds.FLAPPY_SCORE_C_HIGH
        }
        val volume = if (score % 8 == 5) 0.65f else 1.0f
        ArcadeSounds.play(player, sound.get(), volume, 1.0f)
    }

    private fun tickHiScore(session: FlappyBirdSession) {
        if (session.timerDelay > 0) {
            session.timerDelay -= 1
            return
        }

        resetAfterTerminalAnimation(session)
    }

    private fun updateTrail(session: FlappyBirdSession) {
        // The trail restarts 10 below the bird on the first step of each flap. Each step it then
        // moves a quarter of the way toward 8 above the bird. Example: at posY 50 with trailY 60
        // the target is 42, and trailY becomes 56.
        val butterfreeY = session.posY

        if (session.speedY < 0 && !session.isFlapping) {
            session.trailY = butterfreeY + 10
            session.isFlapping = true
        }

        val dist = (butterfreeY - 8) - session.trailY
        session.trailY += dist / 4

        // The flag is cleared only once the bird falls, so the next flap restarts the trail.
        if (session.speedY > 0) {
            session.isFlapping = false
        }
    }

    private fun finishAndPay(player: ServerPlayer, session: FlappyBirdSession) {
        // The paid flag keeps a run from paying out twice.
        if (!session.paid) {
            session.paid = true
            session.payout = CoinEconomy.scorePayout(session.score, DefaultConfig.flappyBirdMultiplier)
            CoinEconomy.giveArcadeCoins(player, session.payout)
            MiniGamesArcade.LOGGER.info(
                "Flappy Bird payout: player=${player.name.string}, score=${session.score}, payout=${session.payout}",
            )
        }

        if (session.score > session.hiScore) {
            session.hiScore = session.score
        }
    }

    private fun shouldResetOnClose(session: FlappyBirdSession): Boolean {
        // True for the crash and end-screen states, where closing the screen discards the finished
        // run.
        return session.state == STATE_STOP
            || session.state == STATE_ROTATION
            || session.state == STATE_GAME_OVER
            || session.state == STATE_HI_SCORE
    }

    private fun resetAfterTerminalClose(session: FlappyBirdSession) {
        val hiScore = session.hiScore
        session.reset()
        session.hiScore = hiScore
    }

    /**
     * Unlike a close, an end screen that finishes on its own keeps the screen open, so the player
     * can start again straight away.
     */
    private fun resetAfterTerminalAnimation(session: FlappyBirdSession) {
        resetAfterTerminalClose(session)
        session.screenOpen = true
    }

    private fun getSession(player: ServerPlayer): FlappyBirdSession {
        return SessionManager.getOrCreate(player.uuid, SESSION_TYPE)
    }

    /**
     * messageOverride replaces the message in this packet only, and the session's stored message
     * is unchanged.
     */
    private fun sendState(player: ServerPlayer, messageOverride: String? = null) {
        val session = getSession(player)
        NetworkManager.sendToPlayer(
            player,
            FlappyBirdStatePacket(
                CoinEconomy.countArcadeCoins(player),
                DefaultConfig.flappyBirdCoinToPlay,
                session.score,
                session.payout,
                session.hiScore,
                session.state,
                session.posY,
                session.speedY,
                session.scrollFg,
                session.scrollBg,
                session.obstacle1,
                session.obstacle2,
                session.timer,
                session.timerDelay,
                session.tickCounter,
                session.trailY,
                session.damageY,
                session.damageRotation,
                messageOverride ?: session.message,
            ),
        )
    }
}
