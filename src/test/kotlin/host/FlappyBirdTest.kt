/*
 * Plays flappy bird with key presses and sets the server session's position, speed and scroll
 * fields to force a pass or a crash at known ticks. The tests check the cost, the countdown,
 * scoring, payout, pause and the high score. fresh also zeroes hiScore, so each test begins
 * without one.
 */
package host

import com.talvario.cobblemonminigames.games.flappybird.FlappyBirdController
import com.talvario.cobblemonminigames.games.flappybird.FlappyBirdSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FlappyBirdTest {
    private val host = TestHost.host

    @Test
    fun `start takes the cost and counts down, flap lifts, an obstacle scores, a crash pays and keeps the high score`() {
        fresh(0)
        host.input("/cobblemonminigames flappybird")
        host.input("key SPACE")
        // With 0 coins, Space only shows the cost warning and the run does not start.
        assertTrue(TestHost.drawn().containsAll(listOf("Not enough coins!", "Cost: 1 coins")), TestHost.drawn().toString())
        host.input("key ESCAPE")

        setCoins(3)
        host.input("/cobblemonminigames flappybird")
        host.input("key SPACE")
        // Starting takes the 1-coin cost, so 3 becomes 2.
        assertEquals(2L, coins())
        // The countdown lasts 80 ticks: still counting after 79, playing after the 80th.
        host.tick(79)
        assertEquals(FlappyBirdController.STATE_COUNTDOWN, session().state)
        host.tick()
        assertEquals(FlappyBirdController.STATE_PLAYING, session().state)
        host.tick(2)
        val before = session().posY
        host.input("key SPACE")
        host.tick()
        // A smaller posY after the flap is the lift the test expects.
        assertTrue(session().posY < before, "${session().posY} < $before")

        // The bird glides through the gap of the first obstacle (gap 42..84 for obstacle 3).
        session().scrollFg = 90
        // Obstacle index 3 with scroll 90 puts the gap next to the bird, and zero vertical speed
        // keeps it level, so four ticks carry it through for score 1.
        session().obstacle1 = 3
        session().posY = 60
        session().speedY = 0
        host.tick(4)
        assertEquals(1, session().score)
        // Left alone, the bird crashes within 30 ticks; score 1 pays 2, raising the coins from 2
        // to 4.
        host.tick(30)
        assertEquals(FlappyBirdController.STATE_STOP, session().state)
        assertEquals(2, session().payout)
        assertEquals(4L, coins())
        // 400 ticks after the crash the game is ready again and keeps 1 as the high score.
        host.tick(400)
        assertEquals(FlappyBirdController.STATE_READY, session().state)
        assertEquals(1, session().hiScore)
    }

    @Test
    fun `quit keeps an unfinished run`() {
        start()
        // 90 ticks takes the run past the 80-tick countdown into play.
        host.tick(90)
        val posY = session().posY
        host.input("key ESCAPE")
        assertNull(host.client.screen)
        host.tick(20)
        host.input("/cobblemonminigames flappybird")
        assertEquals(FlappyBirdController.STATE_PLAYING, session().state)
        // posY is the same after 20 ticks away, so the run was frozen, and reopening took no
        // second coin.
        assertEquals(posY, session().posY)
        assertEquals(2L, coins())
    }

    @Test
    fun `a crash below the high score pays only its points, and a quit after it resets the run but not the high score`() {
        start()
        // hiScore 5 is set before the crash, so the score of 2 stays below it.
        session().hiScore = 5
        host.tick(80)
        session().score = 2
        // posY 139 falling at speed 4 crashes on the next tick; the coins go from 2 to 6 for the
        // score of 2.
        session().posY = 139
        session().speedY = 4
        host.tick()
        assertEquals(FlappyBirdController.STATE_STOP, session().state)
        assertEquals(6L, coins())
        // Space in the stop state takes no coin.
        host.input("key SPACE")
        assertEquals(6L, coins())
        // Quitting after the crash resets the state and score but keeps hiScore at 5.
        host.input("key ESCAPE")
        assertEquals(FlappyBirdController.STATE_READY, session().state)
        assertEquals(0, session().score)
        assertEquals(5, session().hiScore)
    }

    /** Opens flappy bird with 3 coins and starts a run. */
    private fun start() {
        fresh(3)
        host.input("/cobblemonminigames flappybird")
        host.input("key SPACE")
        assertEquals(2L, coins())
    }

    private fun fresh(amount: Long) {
        fresh(session(), amount)
        session().hiScore = 0
    }

    private fun session() = session<FlappyBirdSession>(FlappyBirdController::class.java)
}
