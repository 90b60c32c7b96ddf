/*
 * Drives roulette through the test host as a player would, opening it by command, clicking table
 * cards and pressing keys, then checks the server-side RouletteSession and the drawn strings. Some
 * tests write session fields such as hit squares, ball count and wheel angles directly, to reach a
 * board or a landing that random spins would seldom give. land() and the 80-tick waits give the
 * server time to settle a ball and reset the round before the next assert.
 */
package host

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.roulette.RouletteController
import com.talvario.cobblemonminigames.games.roulette.RouletteScreen
import com.talvario.cobblemonminigames.games.roulette.RouletteSession
import com.talvario.cobblemonminigames.games.roulette.network.RouletteActionPacket
import dev.architectury.networking.NetworkManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Board ids: columns 1-4, rows 5 (orange), 10 (green), 15 (purple); a square is its row plus its column. */
class RouletteTest {
    private val host = TestHost.host
    private val player get() = host.player

    /**
     * Looked up again at each use, so asserts made after input or ticks read the session as it
     * then stands.
     */
    private fun rl(): RouletteSession = session(RouletteController::class.java)

    private fun coins() = coins(player).toInt()

    /** Opens roulette on a fresh session with [count] coins. */
    private fun open(count: Int) {
        fresh(rl(), count.toLong())
        host.input("/cobblemonminigames roulette")
        assertTrue(host.client.screen is RouletteScreen)
        TestHost.drawn() // a first frame lays the screen out, as the game draws before the player clicks
    }

    /** Clicks table card 0 (left) or 1 (right): the 240x160 board sits at scale 1.0588 from 86,50. */
    private fun table(index: Int) = host.input("click ${86 + ((78 + 84 * index) * 1.0588).toInt()} ${50 + (100 * 1.0588).toInt()}")

    private fun keys(vararg names: String) = names.forEach { host.input("key $it") }

    /** Ticks until the ball has landed (a stuck ball takes longer). */
    private fun land() {
        // Ticks 10 at a time for at most 40 rounds, 400 ticks in all, and stops ticking once
        // RESULT is reached, so the asserts see the landing and not what follows it.
        repeat(40) { if (rl().state != RouletteController.STATE_RESULT) host.tick(10) }
        assertEquals(RouletteController.STATE_RESULT, rl().state)
    }

    /**
     * dayTime / 24000 counts whole days from zero, so the +1 makes every seventh day a service
     * day: dayTime 144000 gives day 6, and 7 % 7 == 0.
     */
    private fun isServiceDay() = (host.server.overworld().dayTime / 24_000 + 1) % 7 == 0L

    @Test
    fun `tables cost their config bets, the special bet on a service day, and a table the player cannot pay shows the dialog`() {
        open(0)
        table(0)
        assertTrue(TestHost.drawn().containsAll(listOf("Not enough coins!", "Cost: 1 coins")), TestHost.drawn().toString())
        open(2)
        table(1)
        assertTrue("Cost: 3 coins" in TestHost.drawn())
        table(0)
        assertEquals(listOf(RouletteController.STATE_SELECTING, 1), listOf(rl().state, rl().bet))

        // The replaced text must match the config exactly, two-space indent included, or replace
        // changes nothing and the bets stay 1 and 3.
        withConfig({ it.replace("leftTableBet: 1\n  rightTableBet: 3", "leftTableBet: 2\n  rightTableBet: 5") }) {
            open(5)
            assertTrue(TestHost.drawn().containsAll(listOf("2", "5")))
            table(1)
            assertEquals(listOf(RouletteController.STATE_SELECTING, 5), listOf(rl().state, rl().bet))
        }

        // Ticks the overworld forward to a service day; the finally block ticks past it, so the
        // day is not left on a service day for the tests that follow.
        while (!isServiceDay()) host.server.overworld().tick()
        try {
            open(10)
            assertTrue(TestHost.drawn().containsAll(listOf("Service Day! Special table open.", "Special Table", "6")))
            table(1)
            assertEquals(6, rl().bet)
        } finally {
            while (isServiceDay()) host.server.overworld().tick()
        }
    }

    @Test
    fun `the multiplier follows the board and a fully hit target is refused`() {
        open(10)
        table(0)
        // On the left table, square 6 (orange row, column 1) starts selected at 12 times; UP moves
        // to column 1 at 4 and DOWN, LEFT to the orange row at 3. The asserted numbers fit 12
        // divided by the target's squares not yet hit: column 1 holds 6, 11 and 16, and the orange
        // row holds 6 to 9.
        assertEquals(listOf(6, 12), listOf(rl().selectionId, rl().multiplier))
        keys("UP")
        assertEquals(listOf(1, 4), listOf(rl().selectionId, rl().multiplier))
        keys("DOWN", "LEFT")
        assertEquals(listOf(5, 3), listOf(rl().selectionId, rl().multiplier))
        // Three balls have been thrown, on 6, 11 and 7, and the zeros fill the slots of balls
        // still to come; the orange row then has 2 of 4 squares left and pays 12 / 2 = 6, and
        // column 1 has only 16 left and pays 12.
        rl().hitSquares = mutableListOf(6, 11, 7, 0, 0, 0)
        rl().ballNum = 3
        keys("DOWN", "UP")
        assertEquals(listOf(5, 6), listOf(rl().selectionId, rl().multiplier))
        keys("RIGHT", "UP")
        assertEquals(listOf(1, 12), listOf(rl().selectionId, rl().multiplier))
        // Square 16 is the last of column 1, so its multiplier drops to 0 and ENTER neither spins
        // nor charges; square 6, already hit, is refused the same way.
        rl().hitSquares[3] = 16
        keys("RIGHT", "LEFT")
        assertEquals(listOf(1, 0), listOf(rl().selectionId, rl().multiplier))
        keys("ENTER")
        assertEquals(listOf(RouletteController.STATE_SELECTING, 10), listOf(rl().state, coins()))
        keys("DOWN", "ENTER")
        assertEquals(listOf(RouletteController.STATE_SELECTING, 10), listOf(rl().state, coins()))
    }

    @Test
    fun `a spin takes the bet, the ball lands, a win pays bet times multiplier, and six balls return to table select`() {
        open(20)
        table(1)
        keys("LEFT")
        assertEquals(listOf(5, 3), listOf(rl().selectionId, rl().multiplier))
        keys("ENTER")
        assertEquals(listOf(RouletteController.STATE_SPINNING, 17), listOf(rl().state, coins()))
        land()
        // The bet of 3 is on the orange row, squares 6 to 9, at 3 times, so a win adds 3 × 3 = 9
        // to the 17 left after the stake.
        val won = rl().winningSquare in 6..9
        assertEquals(listOf(rl().winningSquare, 1, won), listOf(rl().hitSquares[0], rl().ballNum, rl().wonBet))
        assertEquals(17 + if (won) 9 else 0, coins())
        host.tick(80)
        assertEquals(RouletteController.STATE_SELECTING, rl().state)

        // Five distinct squares count as hit, the first ball's plus four from the list that differ
        // from it, so the next spin is the sixth ball; appending 0 below pads the list to six
        // entries.
        val hits = listOf(rl().hitSquares[0]) + listOf(12, 13, 14, 17, 18).filter { it != rl().hitSquares[0] }.take(4)
        rl().hitSquares = (hits + 0).toMutableList()
        rl().ballNum = 5
        keys("ENTER")
        land()
        assertFalse(rl().winningSquare in hits)
        host.tick(80)
        assertEquals(listOf(RouletteController.STATE_TABLE_SELECT, "BOARD CLEARED", 0), listOf(rl().state, rl().message, rl().ballNum))
    }

    @Test
    fun `quit closes the screen and a round in progress resumes on reopening`() {
        open(10)
        table(0)
        keys("ENTER")
        keys("ESCAPE")
        assertNull(host.client.screen)
        assertFalse(SessionManager.isGameActive(player, ArcadeGame.ROULETTE))
        host.tick(300)
        assertEquals(RouletteController.STATE_SPINNING, rl().state)
        host.input("/cobblemonminigames roulette")
        // A landing for which the Left Table's slower wheel made the ball jump half the wheel.
        rl().apply { targetSlot = 2; ballStuck = false; totalBallNum = 0; wheelAngle = 58; wheelDelayTimer = 0 }
        while (rl().state == RouletteController.STATE_SPINNING) {
            val angle = rl().ballAngle
            host.tick()
            // floorMod keeps the step in 0..359 and so counts a wrap forward: from 350 to 5 it
            // reads 15, while any backward move reads as a large step and fails.
            assertTrue(Math.floorMod(rl().ballAngle - angle, 360) <= 22, "the ball runs on smoothly from $angle to ${rl().ballAngle}")
        }
        land()
        host.tick(80)
        assertEquals(listOf(RouletteController.STATE_SELECTING, 1), listOf(rl().state, rl().ballNum))
    }

    @Test
    fun `without the debug property the overlay is hidden and Fill changes nothing`() {
        open(10)
        table(0)
        assertFalse("DEBUG" in TestHost.drawn())
        NetworkManager.sendToServer(RouletteActionPacket(10_001))
        host.runTasks()
        assertEquals(listOf(0, "SELECT BET"), listOf(rl().ballNum, rl().message))
    }
}
