/*
 * Plays the slot machine through clicks at logical machine points and through action packets, then
 * compares coins, bet, lit lines and messages with the session. stopOn writes a spin straight into
 * the session and sends one action, so a test can pick exact reel positions, and payout() works
 * out a max-bet win from those same positions. stopOn sets the bet without charging, so in those
 * tests the balance rises only by what the reels pay.
 */
package host

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineController
import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineScreen
import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineSession
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineActionPacket
import dev.architectury.networking.NetworkManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SlotMachineTest {
    private val host = TestHost.host
    private val player get() = host.player

    private fun slot(): SlotMachineSession = session(SlotMachineController::class.java)

    private fun coins() = coins(player).toInt()

    /** Opens the machine on a fresh session, with [count] coins. */
    private fun open(count: Int) {
        fresh(slot(), count.toLong())
        host.input("/cobblemonminigames slotmachine")
        assertTrue(host.client.screen is SlotMachineScreen)
    }

    /** Clicks the machine's logical point (240x160 at scale 1.35 from 51,12 on the 427x240 screen). */
    private fun click(x: Int, y: Int) = host.input("click ${51 + (x * 1.35).toInt()} ${12 + (y * 1.35).toInt()}")

    /** Clicks until [done], as a player clicks again while a reel is still settling. */
    private fun clickUntil(x: Int, y: Int, done: () -> Boolean) {
        // At most 80 clicks 5 ticks apart, 400 ticks in all, stopping as soon as done() holds; the
        // final assert fails if it never does.
        repeat(80) {
            if (done()) return
            click(x, y)
            host.tick(5)
        }
        assertTrue(done())
    }

    /**
     * What a max bet pays for the reels at [positions] (rows 1-3 below each position): three alike pay 300 for sevens,
     * 12 Azurill, 6 Lotad, 3 power; two sevens and the other colour 90; a cherry on reel 1 pays 2 on the middle line,
     * 4 on top or bottom and nothing on a diagonal.
     */
    private fun payout(positions: IntArray): Int {
        val strips = listOf("042653134562053621536", "046324655313642364364", "051632635263256325634")
        // The row under a reel's position wraps around its 21 symbols: position 20, row 3 reads
        // index 2.
        fun at(reel: Int, row: Int) = strips[reel][(positions[reel] + row) % 21].digitToInt()
        // The five row triples are the middle, top and bottom lines and the two diagonals, all lit
        // by a max bet. A cherry pays by line index (2, 4, 4, 0, 0), three alike index the pay
        // list by symbol, and two of symbol 0 or 1 with the other of the two third pay 90.
        return listOf(listOf(2, 2, 2), listOf(1, 1, 1), listOf(3, 3, 3), listOf(1, 2, 3), listOf(3, 2, 1)).withIndex().sumOf { (line, rows) ->
            val (a, b, c) = rows.mapIndexed(::at)
            when {
                a == 4 -> listOf(2, 4, 4, 0, 0)[line]
                a == b && b == c -> listOf(300, 300, 12, 6, 0, 3, 0)[a]
                a == b && a + c == 1 -> 90
                else -> 0
            }
        }
    }

    /**
     * Reels are stopped left to right at x 48, 88 and 128, each clicked until its bit in
     * stoppedMask is set.
     */
    private fun stopReels() = (0..2).forEach { reel -> clickUntil(48 + reel * 40, 124) { slot().stoppedMask and (1 shl reel) != 0 } }

    /** A Reel Time spin stops each reel where pressed: sets the first two stopped and stops the third where it stands. */
    private fun stopOn(bet: Int, vararg positions: Int) {
        val s = slot()
        s.bet = bet
        s.score = 0
        // stoppedMask 3 sets bits 0 and 1, and the bet written here is never charged.
        s.spinning = true
        s.currentReel = 2
        s.stoppedMask = 3
        s.reelTimeSpinsLeft = 1
        s.reelPositions = positions
        s.spinStartGameTime = host.server.overworld().gameTime
        NetworkManager.sendToServer(SlotMachineActionPacket(2, 0))
        host.runTasks()
    }

    @Test
    fun `bet one and max bet take coinToPlay per line and light the lines, without coins the dialog shows`() {
        open(0)
        click(47, 152)
        assertTrue("Not enough coins!" in TestHost.drawn(), TestHost.drawn().toString())
        assertEquals(0, slot().bet)
        withConfig({ it.replace("slotmachine:\n  enabled: true\n  coinToPlay: 1", "slotmachine:\n  enabled: true\n  coinToPlay: 2") }) {
            assertEquals(2, DefaultConfig.slotMachineCoinToPlay)
            open(10)
            click(47, 152)
            // At coinToPlay 2 each bet step costs 2, so 10 drops to 8 and 6; max bet from bet 2
            // adds one more step, to 4, as the lit lines grow from one to three to all five.
            assertEquals(listOf(8, 1, 0b00010), listOf(coins(), slot().bet, slot().lineMask))
            click(47, 152)
            assertEquals(listOf(6, 2, 0b00111), listOf(coins(), slot().bet, slot().lineMask))
            click(95, 152)
            assertEquals(listOf(4, 3, 0b11111), listOf(coins(), slot().bet, slot().lineMask))
            assertTrue(slot().spinning)
        }
    }

    @Test
    fun `a max bet spins, the reels stop left to right and the round pays what the shown reels give`() {
        open(10)
        click(95, 152)
        // coinToPlay is 1 here, so a max bet takes 3 of the 10 coins.
        assertEquals(7, coins())
        stopReels()
        assertFalse(slot().spinning)
        assertEquals(7 + payout(slot().reelPositions), coins())
    }

    @Test
    fun `lines pay by the bet's lines - sevens, a top or bottom cherry 4, a diagonal cherry nothing`() {
        open(0)
        stopOn(3, 19, 19, 19)
        assertEquals(listOf(304, 0b10110, "BONUS!"), listOf(coins(), slot().lineMask, slot().message))
        stopOn(1, 19, 19, 19)
        // At bet 1 only mask 0b00010 is lit, so the same reels that paid 304 at max bet pay 300.
        assertEquals(listOf(604, 0b00010), listOf(coins(), slot().lineMask))
        stopOn(1, 19, 19, 0)
        assertEquals(694, coins())
        stopOn(1, 4, 8, 0)
        assertEquals(994, coins())
        assertTrue(slot().luckyGame)
    }

    @Test
    fun `a state packet while won reels settle keeps the shown balance from overshooting the prize`() {
        open(3)
        click(95, 152)
        stopOn(3, 19, 19, 19)
        NetworkManager.sendToServer(SlotMachineActionPacket(4, 0))
        host.runTasks()
        // Reads the screen's private displayCoins by reflection, so renaming that field breaks
        // this test; the highest value over 120 ticks must equal the 304 the server holds.
        val shown = SlotMachineScreen::class.java.getDeclaredField("displayCoins").apply { isAccessible = true }
        val most = (1..120).maxOf { host.tick(1); shown.getLong(host.client.screen) }
        assertEquals(listOf(304, 304), listOf(most.toInt(), coins()))
    }

    @Test
    fun `power adds a bolt, a replay spins again free, a loss clears the bet`() {
        open(0)
        stopOn(1, 2, 5, 6)
        assertEquals(listOf(3, 1), listOf(coins(), slot().pikaPowerBolts))
        // A replay keeps bet 1 and the coins; the action sent next spins again with the balance
        // still at 3.
        stopOn(1, 1, 0, 1)
        assertEquals(listOf(3, "REPLAY", 1), listOf(coins(), slot().message, slot().bet))
        NetworkManager.sendToServer(SlotMachineActionPacket(2, 0))
        host.runTasks()
        assertTrue(slot().spinning)
        assertEquals(3, coins())
        stopOn(1, 0, 0, 1)
        assertEquals(listOf(3, "LOSE", 0), listOf(coins(), slot().message, slot().bet))
    }

    @Test
    fun `with all bolts a spin opens Reel Time and its free spins play through`() {
        open(30)
        // With 16 bolts this max bet opens Reel Time; bolts fall to 0 only when the random draw
        // gave spins.
        slot().pikaPowerBolts = 16
        click(95, 152)
        val s = slot()
        assertTrue(s.reelTimeActive)
        assertEquals(if (s.reelTimeDraw > 0) 0 else 16, s.pikaPowerBolts)
        s.reelTimeDraw = 2 // the draw is random and may be 0; two free spins make the rest certain
        // After 400 ticks Reel Time is no longer active and the two spins set above are waiting to
        // be played.
        host.tick(400)
        assertFalse(s.reelTimeActive)
        assertEquals(2, s.reelTimeSpinsLeft)
        var spins = 0
        // The cap of 5 rounds stops a counter that never falls from looping forever; each round
        // starts a spin, stops every reel and must use up a spin.
        while (s.reelTimeSpinsLeft > 0 && spins++ < 5) {
            val left = s.reelTimeSpinsLeft
            clickUntil(95, 152) { s.spinning }
            stopReels()
            assertTrue(s.reelTimeSpinsLeft < left)
        }
        assertEquals(0, s.reelTimeSpinsLeft)
    }

    @Test
    fun `info opens and closes, quit closes the game and keeps a bet in progress`() {
        open(1)
        // Logical points along y 152: 47 is bet one, 95 max bet, 146 opens the info, 120 closes it
        // and 200 quits.
        click(146, 152)
        assertTrue("How to Play" in TestHost.drawn())
        click(120, 152)
        assertFalse("How to Play" in TestHost.drawn())
        click(47, 152)
        click(200, 152)
        assertNull(host.client.screen)
        assertFalse(SessionManager.isGameActive(player, ArcadeGame.SLOT_MACHINE))
        host.input("/cobblemonminigames slotmachine")
        // On reopening, the bet of 1 is still placed and its coin is still spent.
        assertEquals(listOf(0, 1), listOf(coins(), slot().bet))
    }

    @Test
    fun `without the debug property the overlay is hidden and its bolt buttons change nothing`() {
        open(0)
        assertFalse("DEBUG" in TestHost.drawn())
        NetworkManager.sendToServer(SlotMachineActionPacket(10002, 0))
        host.runTasks()
        assertEquals(listOf(0, "INSERT BET"), listOf(slot().pikaPowerBolts, slot().message))
    }
}
