/*
 * Plays the derby game through key presses and reads the server session to check betting, racing,
 * payout and pause. Tests replace session().racers with the fixed six-racer field() so names and
 * stats are known. placeBet then rewrites the speeds once the bet is in, so a chosen racer wins.
 * Phases are compared with DerbyController's constants as the game moves from select to bet, the
 * race delay, racing and the result.
 */
package host

import com.talvario.cobblemonminigames.games.derby.DerbyController
import com.talvario.cobblemonminigames.games.derby.DerbyRacer
import com.talvario.cobblemonminigames.games.derby.DerbySession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DerbyTest {
    private val host = TestHost.host

    @Test
    fun `a racer is selected and bet on in steps of 10, and a zero bet or one beyond the coins is refused`() {
        fresh(25)
        host.input("/cobblemonminigames derby")
        assertTrue("RUBY" in TestHost.drawn(), TestHost.drawn().toString())
        // RIGHT moves the cursor from RUBY to TROT, so the next SPACE selects index 1.
        host.input("key RIGHT")
        assertTrue("TROT" in TestHost.drawn(), TestHost.drawn().toString())
        host.input("key SPACE")
        assertEquals(1, session().selectedRacer)
        // SPACE with a bet of 0 is refused and the phase stays PHASE_BET.
        host.input("key SPACE")
        assertTrue("No bet placed!" in TestHost.drawn(), TestHost.drawn().toString())
        assertEquals(DerbyController.PHASE_BET, session().phase)
        // Three UP presses stop at 20, since 30 would go past the 25 coins.
        host.input("key UP")
        host.input("key UP")
        host.input("key UP")
        assertTrue(TestHost.drawn().containsAll(listOf("Not enough coins!", "Bets go up 10 at a time.")), TestHost.drawn().toString())
        assertEquals(20, session().bet)
        host.input("key DOWN")
        assertEquals(10, session().bet)
        assertEquals(15, session().potentialWin)
        // The balance is still 25 because the stake is only taken when the race is started.
        assertEquals(25L, coins())
    }

    @Test
    fun `after the countdown the racers run, a winning pick is paid at its payout, a loss keeps the stake, and a new field follows`() {
        placeBet(winner = 0)
        // Starting the race delay took the 10-coin stake, leaving 15.
        assertEquals(15L, coins())
        // The racers still stand at x = 784.0 after 149 ticks, and two more ticks reach
        // PHASE_RACING.
        host.tick(149)
        assertTrue(session().racers.all { it.x == 784.0 })
        host.tick(2)
        assertEquals(DerbyController.PHASE_RACING, session().phase)
        runToResult()
        // The winner at speed 12 gets 2, the runner-up at 6 gets 1, and the four slow racers get
        // 0.
        assertEquals(listOf(2, 1, 0, 0, 0, 0), session().placements)
        assertTrue("You win!" in TestHost.drawn(), TestHost.drawn().toString())
        // The win returns 20 on top of the 15 left, giving 35.
        assertEquals(35L, coins())
        // 102 ticks after the result the game is back at select, with a new field whose names
        // differ from field().
        host.tick(102)
        assertEquals(DerbyController.PHASE_SELECT, session().phase)
        assertNotEquals(field().map { it.name }, session().racers.map { it.name })

        placeBet(winner = 1)
        runToResult()
        assertTrue("You lose..." in TestHost.drawn(), TestHost.drawn().toString())
        // A loss leaves 15, because the stake taken at the start is not returned.
        assertEquals(15L, coins())
    }

    @Test
    fun `quitting mid-race freezes the race and reopening resumes it`() {
        placeBet(winner = 0)
        // 170 ticks is past the delay of about 150, so the racers are moving when the screen
        // closes.
        host.tick(170)
        val positions = session().racers.map { it.x }
        host.input("key ESCAPE")
        assertNull(host.client.screen)
        host.tick(50)
        assertEquals(positions, session().racers.map { it.x })
        host.input("/cobblemonminigames derby")
        assertEquals(DerbyController.PHASE_RACING, session().phase)
        host.tick()
        // Racer 0's x has dropped after one tick, so the race moves toward smaller x and has
        // resumed.
        assertTrue(session().racers[0].x < positions[0])
        runToResult()
        assertEquals(35L, coins())
    }

    @Test
    fun `a bet the balance no longer covers is refused at the start, and back clears the bet`() {
        fresh(25)
        host.input("/cobblemonminigames derby")
        host.input("key SPACE")
        host.input("key UP")
        host.input("key UP")
        // The balance is cut to 15 after a bet of 20 was chosen, so the start check fails with NO
        // COINS and takes nothing.
        setCoins(15)
        host.input("key SPACE")
        assertEquals(DerbyController.PHASE_BET, session().phase)
        assertEquals("NO COINS", session().message)
        assertEquals(15L, coins())
        // B goes back to select and resets the bet to 0.
        host.input("key B")
        assertEquals(DerbyController.PHASE_SELECT, session().phase)
        assertEquals(0, session().bet)
    }

    /** Opens derby on a known field, bets 10 of 25 coins on racer 0 (payout x2), then makes [winner] the fastest. */
    private fun placeBet(winner: Int) {
        fresh(25)
        session().racers = field()
        host.input("/cobblemonminigames derby")
        host.input("key SPACE")
        host.input("key UP")
        host.input("key SPACE")
        assertEquals(DerbyController.PHASE_RACE_DELAY, session().phase)
        // Setting paceAmplitude to 0 and equal speeds in every stage fixes the order: winner at
        // 12, the other of racers 0 and 1 at 6, the rest at 1.5.
        session().racers = session().racers.mapIndexed { index, racer ->
            val speed = when (index) { winner -> 12.0; 1 - winner -> 6.0; else -> 1.5 }
            racer.copy(startSpeed = speed, raceSpeed = speed, finishSpeed = speed, paceAmplitude = 0.0)
        }.toMutableList()
    }

    private fun runToResult() {
        var ticks = 0
        // At most 400 ticks, then the phase is asserted, so a stuck race fails instead of looping
        // forever.
        while (session().phase != DerbyController.PHASE_RESULT && ticks++ < 400) host.tick()
        assertEquals(DerbyController.PHASE_RESULT, session().phase)
    }

    private fun field(): MutableList<DerbyRacer> =
        listOf("RUBY", "TROT", "DASH", "CHASE", "TURBO", "EPONA").mapIndexed { index, name ->
            DerbyRacer(0, false, 0, name, 4.0, 5.0, 5.0, 0.8, 0.0, 1.0, 0.0, if (index == 0) 5 else 4)
        }.toMutableList()

    private fun fresh(amount: Long) {
        fresh(session(), amount)
        // The fixed field replaces the racers after the shared fresh helper, so every test starts
        // on the same six names.
        session().racers = field()
    }

    private fun session() = session<DerbySession>(DerbyController::class.java)
}
