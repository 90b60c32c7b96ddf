/*
 * Plays blackjack through the real screen by clicking option rows, then overwrites the dealt cards
 * in the session to force exact hands. Helpers chain: open resets the session and coins, deal bets
 * and retries past naturals, hand swaps in chosen cards and draws, and standWith plays a whole
 * standing round and returns its net coin change. Card values follow the class comment, so id 8
 * counts 10 and id 12 is the ace.
 */
package host

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.games.blackjack.BlackjackController
import com.talvario.cobblemonminigames.games.blackjack.BlackjackRules
import com.talvario.cobblemonminigames.games.blackjack.BlackjackScreen
import com.talvario.cobblemonminigames.games.blackjack.BlackjackSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Cards are ids 0..51 with rank id mod 13: 0..8 are 2..10, 9..11 count 10, 12 is the ace. */
class BlackjackTest {
    /**
     * The host is shared with the other test classes.
     */
    private val host = TestHost.host
    private val player get() = host.player

    /**
     * Looks up the current blackjack session by its controller class; it is read again after each
     * step, not kept.
     */
    private fun bj(): BlackjackSession = session(BlackjackController::class.java)

    /**
     * Narrows the host's coin count to Int so it can be compared with wagers and payouts.
     */
    private fun coins() = coins(player).toInt()

    /** Opens the table on a fresh session with [count] coins. */
    private fun open(count: Int) {
        // The session and coins are reset before the screen opens, so each test starts from
        // betting with exactly count coins.
        fresh(bj(), count.toLong())
        host.input("/cobblemonminigames blackjack")
        assertTrue(host.client.screen is BlackjackScreen)
        TestHost.drawn() // a first frame lays the screen out, as the game draws before the player clicks
    }

    /** Clicks option row [row] (betting: +10, -10, deal; playing: hit, stand, double/insurance). */
    private fun option(row: Int) = host.input("click 268 ${54 + ((42 + 16 * row) * 1.1257).toInt()}")

    /** Bets [wager] and deals, again if the deal was a natural. */
    private fun deal(wager: Int) {
        // Up to five deals are tried; a natural ends the round at once, so the test waits 110
        // ticks for the next betting phase and bets again.
        repeat(5) {
            // Bets are placed in steps of 10, e.g. a wager of 30 is three clicks on +10.
            repeat(wager / 10) { option(0) }
            option(2)
            if (bj().phase == BlackjackController.PHASE_PLAYER) return
            host.tick(110)
        }
        // Five naturals in a row fail here with the session's message.
        assertEquals(BlackjackController.PHASE_PLAYER, bj().phase, bj().message)
    }

    /** Replaces the dealt hand: the cards in hand, the cards each side draws next, and the options offered. */
    private fun hand(player: List<Int>, dealer: List<Int>, playerNext: List<Int> = emptyList(), dealerNext: List<Int> = emptyList(), mode: Int = BlackjackController.MODE_PLAY) {
        val s = bj()
        // The draw lists start with the cards already in hand, e.g. player [8, 4] with playerNext
        // [0] gives playerDraw [8, 4, 0].
        s.playerCards = player.toMutableList()
        s.dealerCards = dealer.toMutableList()
        s.playerDraw = (player + playerNext).toMutableList()
        s.dealerDraw = (dealer + dealerNext).toMutableList()
        // The natural flag is recomputed from the new hand, so a forced ace plus ten card is paid
        // as blackjack.
        s.playerBlackjack = BlackjackRules.isBlackjack(player)
        s.optionMode = mode
        host.input("key UP")
    }

    /** Deals [wager] with the given hand, stands and returns what the round paid. */
    private fun standWith(wager: Int, player: List<Int>, dealer: List<Int>, dealerNext: List<Int> = emptyList()): Int {
        deal(wager)
        hand(player, dealer, dealerNext = dealerNext)
        // Coins are counted after the bet has been taken, so a win of 10 returns 20 and a push
        // returns 10.
        val before = coins()
        option(1)
        // 40 ticks reach the result phase, and 70 more finish paying out before the difference is
        // taken.
        host.tick(40)
        assertEquals(BlackjackController.PHASE_RESULT, bj().phase)
        host.tick(70)
        return coins() - before
    }

    @Test
    fun `betting adds and takes back 10s, deal below the minimum is refused, without coins the dialog shows`() {
        // With no coins, a bet click shows the dialog and the wager stays 0.
        open(0)
        option(0)
        assertTrue("Not enough coins!" in TestHost.drawn())
        assertEquals(0, bj().wager)
        open(30)
        option(0)
        option(0)
        assertEquals(listOf(20, 10), listOf(bj().wager, coins()))
        option(1)
        option(1)
        option(1)
        assertEquals(listOf(0, 30), listOf(bj().wager, coins()))
        option(2)
        // Dealing with a wager of 0 stays in betting with MINIMUM BET.
        assertEquals(listOf(BlackjackController.PHASE_BETTING, "MINIMUM BET"), listOf(bj().phase, bj().message))
        assertTrue("The minimum" in TestHost.drawn())
        deal(10)
        // A normal deal gives two cards each with the dealer's hole card hidden.
        assertEquals(listOf(2, 2, true), listOf(bj().playerCards.size, bj().dealerCards.size, bj().dealerHoleHidden))
    }

    @Test
    fun `a hand - hit, stand, the dealer draws to 17, a push gives the wager back and the next round starts`() {
        open(50)
        deal(10)
        // Player 10+6=16 hits a 2 for 18; dealer 16 draws a 2 to reach 18 and stops, so the second
        // dealer card is never drawn.
        hand(listOf(8, 4), listOf(8, 4), playerNext = listOf(0), dealerNext = listOf(0, 8))
        val before = coins()
        option(0)
        assertEquals(18, BlackjackRules.value(bj().playerCards).total)
        option(1)
        host.tick(40)
        // A push pays back the 10 wagered.
        assertEquals(listOf("PUSH", 3, 10), listOf(bj().message, bj().dealerCards.size, bj().payout))
        assertEquals(before + 10, coins())
        host.tick(70)
        assertEquals(listOf(BlackjackController.PHASE_BETTING, 0), listOf(bj().phase, bj().wager))
    }

    @Test
    fun `a natural pays 5 to 2 rounded down, a win 2x, a loss and a bust nothing`() {
        open(200)
        // Ace plus a ten card on 30 pays 30*5/2 = 75.
        assertEquals(75, standWith(30, listOf(12, 9), listOf(8, 7)))
        // 19 against 17 pays double the 10 wagered.
        assertEquals(20, standWith(10, listOf(8, 7), listOf(8, 5)))
        assertEquals(0, standWith(10, listOf(8, 5), listOf(8, 7)))
        deal(10)
        // 20 plus a ten card busts at 30, and the dealer draws nothing, still holding 2 cards.
        hand(listOf(8, 8), listOf(8, 4), playerNext = listOf(8), dealerNext = listOf(7))
        option(0)
        assertEquals(listOf("BUST", 2, 0), listOf(bj().message, bj().dealerCards.size, bj().payout))
    }

    @Test
    fun `double takes the wager again for one card, insurance takes half and pays the wager on a dealer blackjack`() {
        open(100)
        deal(10)
        // Player 5+4=9 doubles into a ten card for 19 against the dealer's 17.
        hand(listOf(3, 2), listOf(8, 5), playerNext = listOf(8), mode = BlackjackController.MODE_DOUBLE)
        var before = coins()
        option(2)
        // Doubling takes another 10, so the wager is 20 and the hand has exactly 3 cards.
        assertEquals(listOf(before - 10, 20, 3), listOf(coins(), bj().wager, bj().playerCards.size))
        host.tick(40)
        // The win pays 40 on the 20 wagered, 30 more than before the double.
        assertEquals(listOf("WIN", before + 30), listOf(bj().message, coins()))
        host.tick(70)

        deal(20)
        // The dealer shows ace plus ten card, a dealer blackjack against the player's 14.
        hand(listOf(8, 6), listOf(12, 8), mode = BlackjackController.MODE_INSURANCE)
        before = coins()
        option(2)
        // Insurance costs half the 20 wager.
        assertEquals(listOf(before - 10, true), listOf(coins(), bj().insurance))
        option(1)
        host.tick(40)
        // The hand loses its 20, but insurance pays 20, for a net of 10 above the count after the
        // insurance was taken.
        assertEquals(listOf("LOSE", before + 10), listOf(bj().message, coins()))

        host.tick(70)
        deal(10)
        // All coins are removed so the next double cannot be paid.
        CoinEconomy.consumeArcadeCoins(player, coins())
        hand(listOf(3, 2), listOf(8, 5), playerNext = listOf(8), mode = BlackjackController.MODE_DOUBLE)
        option(2)
        // The refused double leaves the wager and the two cards as they were.
        assertEquals(listOf(10, 2), listOf(bj().wager, bj().playerCards.size))
        assertTrue("Not enough coins!" in TestHost.drawn())
    }

    @Test
    fun `quit closes the screen and keeps a hand in progress`() {
        open(20)
        deal(10)
        val cards = bj().playerCards.toList()
        host.input("key ESCAPE")
        assertNull(host.client.screen)
        // Escape ends the game session but keeps the hand in the stored session.
        assertFalse(SessionManager.isGameActive(player, ArcadeGame.BLACKJACK))
        host.tick(40)
        host.input("/cobblemonminigames blackjack")
        // After 40 ticks away, reopening resumes the same phase, wager and cards.
        assertEquals(listOf(BlackjackController.PHASE_PLAYER, 10, cards), listOf(bj().phase, bj().wager, bj().playerCards))
        TestHost.drawn()
        option(1)
        // Standing then finishes the round and returns to betting.
        host.tick(200)
        assertEquals(BlackjackController.PHASE_BETTING, bj().phase)
    }
}
