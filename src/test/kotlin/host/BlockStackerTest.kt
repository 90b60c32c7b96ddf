/*
 * Plays block stacker through key presses and ticks, setting row masks directly to force exact
 * overlaps. Masks are bit sets of block columns; a drop keeps only the bits that overlap the row
 * below, and rowMasks[i] holds the row numbered i+1 in currentRow. Each test starts from start,
 * which leaves 2 of 3 coins after the cost of 1, so final coin counts show the payouts.
 */
package host

import com.talvario.cobblemonminigames.games.blockstacker.BlockStackerController
import com.talvario.cobblemonminigames.games.blockstacker.BlockStackerSession
import com.talvario.cobblemonminigames.games.blockstacker.network.BlockStackerActionPacket
import dev.architectury.networking.NetworkManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BlockStackerTest {
    /**
     * Shared with the other host tests.
     */
    private val host = TestHost.host

    @Test
    fun `start takes the cost, plays free at 0, and without coins the dialog shows`() {
        // With 0 coins, Space shows the dialog and the cost and stays on the title.
        fresh(session(), 0)
        host.input("/cobblemonminigames blockstacker")
        host.input("key SPACE")
        assertTrue(TestHost.drawn().containsAll(listOf("Not enough coins!", "Cost: 1 coins")), TestHost.drawn().toString())
        assertEquals(BlockStackerController.STATE_TITLE, session().state)
        host.input("key ESCAPE")

        // With coinToPlay set to 0, Space starts a round with no coins.
        withConfig({ it.replace("blockstacker:\n  enabled: true\n  coinToPlay: 1", "blockstacker:\n  enabled: true\n  coinToPlay: 0") }) {
            host.input("/cobblemonminigames blockstacker")
            host.input("key SPACE")
            assertEquals(BlockStackerController.STATE_PLAYING, session().state)
        }

        start()
        assertEquals(BlockStackerController.STATE_PLAYING, session().state)
    }

    @Test
    fun `the drop keeps only blocks over the row below, and nothing kept ends without payout`() {
        start()
        // The first row has nothing below it, so the whole moving mask is kept.
        host.tick(5)
        val moving = session().currentMask
        host.input("key SPACE")
        host.tick(3)
        assertEquals(moving, session().rowMasks[0])
        assertEquals(moving, session().currentMask)
        // currentRow counts from 1, so it reads 2 once the first row is placed.
        host.tick(7)
        assertEquals(2, session().currentRow)

        // Overlap of 0011100 and 0111000 is 0011000, kept as row 2; the 0100000 bit drops off,
        // leaving 2 blocks.
        session().rowMasks[0] = 0b0011100
        session().currentMask = 0b0111000
        host.input("key SPACE")
        assertEquals(0b0011000, session().rowMasks[1])
        assertEquals(0b0100000, session().droppedMask)
        assertEquals(2, session().blocksLeft)
        host.tick(10)
        // 1100000 has no overlap with 0011000, so the round ends with nothing kept.
        session().currentMask = 0b1100000
        host.input("key SPACE")
        host.tick(10)
        assertEquals(BlockStackerController.STATE_GAME_OVER, session().state)
        host.tick(47)
        assertEquals(BlockStackerController.STATE_TITLE, session().state)
        // No payout was made, so only the 1 coin cost is gone.
        assertEquals(2L, coins())
    }

    @Test
    fun `rows 6 and 7 offer a cash-out or play on, and row 8 pays the top prize`() {
        start()
        // Reaching row 6 offers the choice instead of going on at once.
        stackTo(6)
        assertEquals(BlockStackerController.STATE_KEEP_GOING, session().state)
        // Right selects cash-out, which pays 50 on top of the 2 coins.
        host.input("key RIGHT")
        host.input("key SPACE")
        assertEquals(BlockStackerController.STATE_FINISHED, session().state)
        assertEquals(52L, coins())

        // Space starts a new round for 1 coin.
        host.input("key SPACE")
        assertEquals(51L, coins())
        stackTo(6)
        // Space here keeps playing, so reaching row 7 offers 250 without paying it.
        host.input("key SPACE")
        host.tick(10)
        stackTo(7)
        assertEquals(250, session().payout)
        host.input("key SPACE")
        host.tick(10)
        stackTo(8)
        assertEquals(BlockStackerController.STATE_WIN, session().state)
        // Row 8 pays 1000, added to the 51 coins.
        assertEquals(1051L, coins())
    }

    @Test
    fun `quit keeps a round in progress`() {
        start()
        host.input("key SPACE")
        host.tick(10)
        // The placed rows are copied to compare after reopening.
        val rows = session().rowMasks.toList()
        host.input("key ESCAPE")
        assertNull(host.client.screen)
        host.input("/cobblemonminigames blockstacker")
        assertEquals(BlockStackerController.STATE_PLAYING, session().state)
        assertEquals(2, session().currentRow)
        assertEquals(rows, session().rowMasks)
        // Reopening takes no new coin; 2 remain.
        assertEquals(2L, coins())
    }

    @Test
    fun `rows narrow to two blocks from row 3 and one from row 5, and a start mid-round takes no coins`() {
        start()
        host.input("key SPACE")
        host.tick(10)
        // Matching the row below exactly keeps all blocks, so only the row's own narrowing changes
        // the width.
        session().currentMask = session().rowMasks[0]
        host.input("key SPACE")
        host.tick(10)
        assertEquals(3, session().currentRow)
        assertEquals(2, Integer.bitCount(session().currentMask))
        // Rows 3 and 4 are forced to keep two blocks, so width at row 5 shows the narrowing rather
        // than a loss.
        session().rowMasks[1] = 0b0011100
        session().currentMask = 0b0011000
        host.input("key SPACE")
        host.tick(10)
        session().currentMask = 0b0011000
        host.input("key SPACE")
        host.tick(10)
        assertEquals(5, session().currentRow)
        assertEquals(1, Integer.bitCount(session().currentMask))
        // A start packet during a round must change neither the row nor the coins.
        NetworkManager.sendToServer(BlockStackerActionPacket(BlockStackerController.ACTION_START))
        host.runTasks()
        assertEquals(5, session().currentRow)
        assertEquals(2L, coins())
    }

    /** Stacks one block in column 3 on every row below [row], then drops [row] there and waits out the result. */
    private fun stackTo(row: Int) {
        // Every row below row is filled with the single block 0001000, so the drop at row is kept.
        for (index in 0 until row - 1) session().rowMasks[index] = 0b0001000
        session().currentRow = row
        session().currentMask = 0b0001000
        // One block left matches the single bit in currentMask.
        session().blocksLeft = 1
        host.input("key SPACE")
        host.tick(10)
    }

    /** Opens block stacker with 3 coins and starts a round. */
    private fun start() {
        fresh(session(), 3)
        host.input("/cobblemonminigames blockstacker")
        host.input("key SPACE")
        // Start costs 1 coin, leaving 2.
        assertEquals(2L, coins())
    }

    /**
     * Looks up the current session by its controller class on each call.
     */
    private fun session() = session<BlockStackerSession>(BlockStackerController::class.java)
}
