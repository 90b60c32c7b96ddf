/*
 * Plays Voltorb Flip through the shared host with commands, keys and clicks, then checks the
 * player's VoltorbFlipSession, the coin count and the drawn strings. Most tests call startBoard,
 * which pays the 10-coin cost out of 20 coins and then overwrites the session's 25 row-major
 * values, with 0 as a voltorb, so every outcome is known. The session is reached through the
 * controller's SESSION_TYPE field, and the clue lists and viewport through private fields of
 * VoltorbFlipScreen, all by reflection.
 */
package host

import com.talvario.cobblemonminigames.client.ui.core.LogicalViewport
import com.talvario.cobblemonminigames.games.voltorbflip.VoltorbFlipController
import com.talvario.cobblemonminigames.games.voltorbflip.VoltorbFlipScreen
import com.talvario.cobblemonminigames.games.voltorbflip.VoltorbFlipSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VoltorbFlipTest {
    private val host = TestHost.host

    @Test
    fun `start takes the cost and deals a level-1 board with clues, and without coins the dialog shows`() {
        // Five coins is below the cost, so Space brings up the dialog and changes neither the
        // coins nor the board.
        fresh(session(), 5)
        host.input("/cobblemonminigames voltorbflip")
        host.tick()
        host.input("key SPACE")
        assertTrue(TestHost.drawn().containsAll(listOf("Not enough coins!", "Cost: 10 coins")), TestHost.drawn().toString())
        assertEquals(5L, coins())
        assertTrue(session().values.isEmpty())

        // With 25 coins the same Space pays 10, leaving 15, and deals a level-1 board.
        setCoins(25)
        host.tick()
        host.input("key SPACE")
        assertEquals(15L, coins())
        val values = session().values
        assertEquals(1, session().level)
        // The test expects six voltorbs on level 1 and one of five (twos, threes) mixes; each
        // Triple's third member is always 6, so only the first two vary.
        assertEquals(6, values.count { it == 0 })
        assertTrue(Triple(values.count { it == 2 }, values.count { it == 3 }, 6) in
            listOf(Triple(3, 1, 6), Triple(0, 3, 6), Triple(5, 0, 6), Triple(2, 2, 6), Triple(4, 1, 6)))
        for (line in 0 until 5) {
            val row = (0 until 5).map { values[line * 5 + it] }
            val column = (0 until 5).map { values[it * 5 + line] }
            assertEquals(row.sum(), screenList("rowValues")[line])
            assertEquals(row.count { it == 0 }, screenList("rowVoltorbs")[line])
            assertEquals(column.sum(), screenList("columnValues")[line])
            assertEquals(column.count { it == 0 }, screenList("columnVoltorbs")[line])
        }
    }

    @Test
    fun `arrows move, confirm or a click reveals, 2s and 3s multiply, memo marks and a voltorb loses`() {
        startBoard(mapOf(12 to 2, 13 to 3, 24 to 2, 0 to 0))
        // The cursor reaches (3, 3) after one step right and one down, so it began on centre cell
        // 12, and LEFT and UP bring it back there for Space to flip the 2.
        host.input("key RIGHT")
        host.input("key DOWN")
        assertEquals(3 to 3, session().cursorX to session().cursorY)
        host.input("key LEFT")
        host.input("key UP")
        host.input("key SPACE")
        assertEquals(2, session().winnings)
        // After E, a click on 13 only sets its note to 1 and leaves the cell hidden; after Q, the
        // same click flips the 3.
        host.input("key E")
        clickCell(13)
        assertEquals(1, session().notes[13])
        assertFalse(session().shown[13])
        host.input("key Q")
        clickCell(13)
        // Flipping 13 (a 3) and 6 (a 1) multiplies 2 by 3 by 1, giving 6.
        clickCell(6)
        assertEquals(6, session().winnings)
        clickCell(0)
        assertEquals(VoltorbFlipController.PHASE_LOSE, session().phase)
        assertEquals(0, session().winnings)
        assertTrue("Voltorb! You lose." in TestHost.drawn())
        // Fourteen ticks after the loss the screen is closed and the board emptied; the 10 coins
        // paid stay spent.
        host.tick(14)
        assertNull(host.client.screen)
        assertTrue(session().values.isEmpty())
        assertEquals(10L, coins())
    }

    @Test
    fun `a cleared board cashes out the banked winnings or continues to the next level`() {
        // Only 12 and 13 exceed 1, so flipping both clears the board while the 1s and the voltorb
        // stay hidden; 2 × 3 gives the 6 offered.
        startBoard(mapOf(12 to 2, 13 to 3, 0 to 0))
        clickCell(12)
        clickCell(13)
        assertEquals(VoltorbFlipController.PHASE_WIN, session().phase)
        assertTrue(TestHost.drawn().containsAll(listOf("Level cleared!", "Cash out 6")), TestHost.drawn().toString())
        // Continue takes no coins, and the new level deals its own board, which is overwritten
        // again; clearing it banks another 6, for 12, and Cash Out gives 10 + 12 = 22.
        clickText("Continue")
        assertEquals(2, session().level)
        assertEquals(VoltorbFlipController.PHASE_PLAYING, session().phase)
        setBoard(mapOf(12 to 2, 13 to 3, 0 to 0))
        clickCell(12)
        clickCell(13)
        assertEquals(12, session().bankedWinnings)
        clickText("Cash Out")
        assertEquals(22L, coins())
        assertNull(host.client.screen)
        assertTrue(session().values.isEmpty())
    }

    @Test
    fun `quitting mid-board keeps the board for the next opening`() {
        // Escape mid-board closes the screen; reopening shows the same board and takes no second
        // cost.
        startBoard(mapOf(12 to 2, 13 to 3, 0 to 0))
        clickCell(12)
        host.input("key ESCAPE")
        assertNull(host.client.screen)
        host.input("/cobblemonminigames voltorbflip")
        assertTrue(host.client.screen is VoltorbFlipScreen)
        assertEquals(10L, coins())
        assertTrue(session().shown[12])
        assertEquals(listOf(2, -1), screenList("values").subList(12, 14))
        clickCell(13)
        assertEquals(VoltorbFlipController.PHASE_WIN, session().phase)
    }

    @Test
    fun `winnings stop at 9999 and a voltorb forfeits what was banked`() {
        startBoard(mapOf(12 to 3, 13 to 3, 0 to 0))
        // 9995 banked plus 3 × 3 = 9 would be 10,004, but the bank stops at 9999; B then pays it
        // onto the 10 coins, giving 10,009.
        session().bankedWinnings = 9995
        clickCell(12)
        clickCell(13)
        assertEquals(9999, session().bankedWinnings)
        host.input("key B")
        assertEquals(10_009L, coins())

        // A voltorb with 50 banked pays nothing, so the coins stay at the 10 left after the cost.
        startBoard(mapOf(12 to 3, 0 to 0))
        session().bankedWinnings = 50
        clickCell(0)
        host.input("key ESCAPE")
        assertEquals(10L, coins())
        assertTrue(session().values.isEmpty())
    }

    /** Starts a paid run with 20 coins and lays out a known board (unlisted cells are 1). */
    private fun startBoard(cards: Map<Int, Int>) {
        fresh(session(), 20)
        host.input("/cobblemonminigames voltorbflip")
        host.input("key SPACE")
        assertEquals(10L, coins())
        setBoard(cards)
    }

    private fun setBoard(cards: Map<Int, Int>) {
        // Index is row * 5 + column, and any index missing from cards becomes a 1.
        session().values = MutableList(25) { cards[it] ?: 1 }
        host.tick()
    }

    private fun session() = session<VoltorbFlipSession>(VoltorbFlipController::class.java)

    @Suppress("UNCHECKED_CAST")
    private fun screenList(name: String): List<Int> =
        VoltorbFlipScreen::class.java.getDeclaredField(name).apply { isAccessible = true }.get(host.client.screen) as List<Int>

    /** Clicks the middle of a board cell (24-pixel cells from logical 24, 8). */
    private fun clickCell(index: Int) {
        host.client.renderFrame(0, 0, 0f)
        val viewport = VoltorbFlipScreen::class.java.getDeclaredField("viewport").apply { isAccessible = true }
            .get(host.client.screen) as LogicalViewport
        // The logical centre is the cell start plus 12: index 7 is column 2, row 1, so x = 36 + 48
        // = 84 and y = 20 + 24 = 44, each then scaled and offset by the viewport origin.
        val x = viewport.originX + ((36 + index % 5 * 24) * viewport.scale).toInt()
        val y = viewport.originY + ((20 + index / 5 * 24) * viewport.scale).toInt()
        host.input("click $x $y")
    }
}
