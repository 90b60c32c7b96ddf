/*
 * Clicks the debug buttons drawn on the slot machine and roulette screens by their labels, then
 * reads the server-side session fields those buttons change.
 */
package host

import com.talvario.cobblemonminigames.games.roulette.RouletteController
import com.talvario.cobblemonminigames.games.roulette.RouletteSession
import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineController
import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs in its own JVM with -Dcobblemonminigames.debug=slot_machine,roulette (see pom.xml). */
class DebugOverlayTest {
    private val host = TestHost.host

    @Test
    fun `the slot machine's -1 and +1 buttons change the stored bolts on the server`() {
        setCoins(10)
        host.input("/cobblemonminigames slotmachine")
        assertTrue("DEBUG" in TestHost.drawn(), TestHost.drawn().toString())
        // +1, +1, -1 nets one, matching the single bolt the session is expected to hold.
        clickText("+1")
        clickText("+1")
        clickText("-1")
        assertEquals(1, session<SlotMachineSession>(SlotMachineController::class.java).pikaPowerBolts)
    }

    @Test
    fun `roulette's Fill and Clear act on the server while selecting`() {
        setCoins(10)
        host.input("/cobblemonminigames roulette")
        // Takes the last drawn "Left Table" string and clicks 2 pixels inside its origin to choose
        // that table before Fill and Clear are used.
        val table = host.client.renderFrame(0, 0, 0f).strings.last { it.text == "Left Table" }
        host.input("click ${table.x + 2} ${table.y + 2}")
        val roulette = session<RouletteSession>(RouletteController::class.java)
        clickText("Fill")
        // Fill brings ballNum to 5, and Clear brings it back to 0.
        assertEquals(5, roulette.ballNum)
        clickText("Clear")
        assertEquals(0, roulette.ballNum)
    }
}
