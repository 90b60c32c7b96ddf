/*
 * Plays snake through commands and key input, placing the berry or the whole body by hand where a
 * test needs a set path, then checks score, length, head position, coins and game-over state. The
 * asserts fit a start cost of 1 coin, a three-cell body heading down and one cell of movement
 * every 8 ticks.
 */
package host

import com.talvario.cobblemonminigames.games.snake.SnakeController
import com.talvario.cobblemonminigames.games.snake.SnakeSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SnakeTest {
    private val host = TestHost.host

    @Test
    fun `start takes the cost, arrows steer, a berry grows and scores, the wall ends and pays`() {
        fresh(session(), 0)
        host.input("/cobblemonminigames snake")
        host.input("key SPACE")
        assertTrue(TestHost.drawn().containsAll(listOf("Not enough coins!", "Cost: 1 coins")), TestHost.drawn().toString())
        assertFalse(session().running)
        host.input("key ESCAPE")

        setCoins(3)
        host.input("/cobblemonminigames snake")
        host.input("key SPACE")
        assertEquals(2L, coins())
        assertTrue(session().running)
        // The berry sits on the head's path, so it is eaten within 8 ticks and the body grows from
        // 3 cells to 4.
        session().berryX = 4
        session().berryY = 4
        host.tick(8)
        assertEquals(1, session().score)
        assertEquals(4, session().snakeX.size)
        // Moving the berry away keeps growth out of the run to the right: 32 ticks carry the head
        // from x 4 to 8, and the next tick's step ends the game on the wall, paying 2.
        session().berryX = 0
        session().berryY = 7
        host.input("key RIGHT")
        host.tick(32)
        assertEquals(listOf(8, 4), listOf(session().snakeX[0], session().snakeY[0]))
        assertTrue(session().running)
        host.tick()
        assertTrue(session().gameOver)
        assertEquals(2, session().payout)
        assertEquals(4L, coins())
    }

    @Test
    fun `quit keeps a running game and resets a finished one`() {
        start()
        host.input("key LEFT")
        host.tick(12)
        val body = session().snakeX.toList()
        host.input("key ESCAPE")
        assertNull(host.client.screen)
        // 20 ticks with the screen closed leave the body where it was.
        host.tick(20)
        assertEquals(body, session().snakeX)
        host.input("/cobblemonminigames snake")
        assertTrue(session().running)
        assertEquals(2L, coins())
        host.tick(8)
        assertEquals(SnakeController.LEFT, session().direction, "a resumed game keeps its direction")
        host.tick(40)
        assertTrue(session().gameOver)
        host.input("key ESCAPE")
        // Leaving a finished game resets it to the starting body, y 3, 2, 1.
        assertFalse(session().gameOver)
        assertEquals(listOf(3, 2, 1), session().snakeY)
    }

    @Test
    fun `a reversal is ignored, a start mid-game is not charged, and the body ends the game`() {
        start()
        host.input("key UP")
        host.input("key SPACE")
        // UP reverses the current DOWN and is ignored, and SPACE during a game charges nothing.
        assertEquals(SnakeController.DOWN, session().pendingDirection)
        assertEquals(2L, coins())
        // A curled snake heading left whose next step up runs into its own body.
        session().snakeX = mutableListOf(4, 5, 5, 4, 3)
        session().snakeY = mutableListOf(4, 4, 3, 3, 3)
        // The direction and variant lists are given five entries, one for each body cell.
        session().segmentDirections = mutableListOf(3, 3, 0, 2, 2)
        session().bodyVariants = mutableListOf(0, 0, 0, 0, 0)
        session().direction = SnakeController.LEFT
        session().pendingDirection = SnakeController.UP
        session().moveProgress = 0
        session().score = 3
        host.tick()
        assertTrue(session().gameOver)
        // The head at 4,4 stepping up meets the body cell at 4,3, and the payout for score 3 lifts
        // coins from 2 to 8.
        assertEquals(8L, coins())
    }

    /** Opens snake with 3 coins and starts a game. */
    private fun start() {
        fresh(session(), 3)
        host.input("/cobblemonminigames snake")
        host.input("key SPACE")
        assertEquals(2L, coins())
    }

    private fun session() = session<SnakeSession>(SnakeController::class.java)
}
