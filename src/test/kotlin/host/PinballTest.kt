/*
 * Tests the four pinball tables by starting a game, placing the ball by hand and ticking the host,
 * then reading the simulation of the table's session. Positions are kept shifted left by 8 bits:
 * place converts pixel coordinates, and the tests compare x shr 8 or raw values such as 0xA600. As
 * the assertions use it, state 0 is idle, 1 playing and 2 ended. open resets the table's session,
 * so each test starts from idle.
 */
package host

import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.games.pinball.PinballController
import com.talvario.cobblemonminigames.games.pinball.PinballData
import com.talvario.cobblemonminigames.games.pinball.PinballScreen
import com.talvario.cobblemonminigames.games.pinball.PinballSession
import com.talvario.cobblemonminigames.games.pinball.PinballSimulation
import com.talvario.cobblemonminigames.games.pinball.PinballTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PinballTest {
    /**
     * Getters, so each use reads the current host and an up-to-date coin count.
     */
    private val host get() = TestHost.host
    private val coins get() = CoinEconomy.countArcadeCoins(host.player)

    @Test
    fun `a disabled table is left off home and refused by its command and its block`() {
        // With seel disabled, home leaves it out, and both its command and using its block are
        // refused.
        withConfig({ it.replace("  seel:\n    enabled: true", "  seel:\n    enabled: false") }) {
            host.input("/cobblemonminigames home")
            assertFalse("Seel Pinball" in TestHost.drawn())
            host.input("/cobblemonminigames pinball seel")
            assertEquals("Could not open pinball seel.", TestHost.lastChat())
            host.input("use cobblemonminigames:seel_pinball")
            assertFalse(host.client.screen is PinballScreen)
        }
    }

    @Test
    fun `start takes the table's coinToPlay, and without enough coins says so and stays idle`() {
        // Meowth's cost becomes 3 by matching the coinToPlay line that follows time: 60.
        withConfig({ it.replace("time: 60\n    coinToPlay: 1", "time: 60\n    coinToPlay: 3") }) {
            val sim = open(PinballTable.MEOWTH, coins = 2)
            assertTrue(TestHost.drawn().containsAll(listOf("Meowth Pinball", "Cost: 3")), TestHost.drawn().toString())
            host.input("key SPACE")
            assertEquals(0, sim().state)
            assertEquals(2, coins)
            assertTrue("Not enough coins!" in TestHost.drawn(), TestHost.drawn().toString())

            // With 5 coins, Space starts the game and takes 3, leaving 2.
            setCoins(5)
            host.input("key SPACE")
            assertEquals(1, sim().state)
            assertEquals(2, coins)
            assertTrue("Coins: 2" in TestHost.drawn() && "Not enough coins!" !in TestHost.drawn())
        }
    }

    @Test
    fun `the ball falls, bounces off walls and the flippers follow the held keys and strike it`() {
        val sim = start(PinballTable.SEEL)
        val y0 = sim().y
        host.tick()
        assertTrue(sim().vy > 0 && sim().y > y0, "gravity")

        // The ball sits at x 20, y 60 moving left at 0x300; within two ticks it hits the side
        // wall, so vx turns positive, hitSerial grows and x stays at 8 or more.
        place(sim(), 20, 60, -0x300, 0)
        val hits = sim().hitSerial
        host.tick(2)
        assertTrue(sim().vx > 0 && sim().hitSerial > hits && sim().x shr 8 >= 8, "side wall")

        // A drives the left flipper and X the right; a held flipper reads 0xFFF and a released one
        // 0.
        host.input("key A")
        host.input("key X")
        host.tick(2)
        assertEquals(0xFFF to 0xFFF, sim().left to sim().right)
        host.input("keyup A")
        host.tick(2)
        assertEquals(0 to 0xFFF, sim().left to sim().right)
        host.input("keyup X")
        host.tick(2)
        assertEquals(0 to 0, sim().left to sim().right)

        // The ball falls slowly at x 70, y 116 while Z is held, and the stroke sends it up faster
        // than -0x300.
        place(sim(), 70, 116, 0, 0x100)
        host.input("key Z")
        host.tick()
        assertTrue(sim().vy < -0x300, "struck: ${sim().vy}")
        host.input("keyup Z")
    }

    @Test
    fun `targets score as the tables' rules say`() {
        val meowth = start(PinballTable.MEOWTH)
        // The sprite of kind 0 is the Meowth the ball is placed on.
        val cat = meowth().sprites().first { it.kind == 0 }
        place(meowth(), cat.x, cat.y, 0, 0)
        host.tick()
        assertEquals(1, meowth().jewels.size, "Meowth drops a jewel")
        assertEquals(0, meowth().score)
        meowth().jewels.clear()
        // The jewel goes on the side away from Meowth: x 130 when Meowth is left of 80, else 30.
        val jewelX = if (cat.x < 80) 130 else 30
        meowth().jewels += PinballSimulation.Jewel(jewelX, 0x58 shl 8, 0, 0, 0x58, landed = true)
        // Score 4 with streak 2: the catch adds streak + 1 = 3 points and raises the streak to 3.
        meowth().score = 4; meowth().streak = 2
        place(meowth(), jewelX, 0x58, 0, 0)
        host.tick()
        assertEquals(7 to 3, meowth().score to meowth().streak, "a jewel scores the streak")

        val seel = start(PinballTable.SEEL)
        // Phase 1 with a streak of 8; a sprite with frame 10 or more is a raised seel, and hitting
        // it gives 9 points and resets the streak.
        seel().phase = 1; seel().streak = 8
        val up = seel().sprites().first { it.frame >= 10 }
        place(seel(), up.x, up.y, 0, 0)
        host.tick()
        assertEquals(9 to 0, seel().score to seel().streak, "the ninth seel in a row")

        val diglett = start(PinballTable.DIGLETT)
        // Diglett 30 scores 1 and its sprite kind becomes 3, and a second hit adds nothing.
        hitDiglett(diglett(), 30)
        assertEquals(1, diglett().score)
        assertEquals(3, diglett().sprites()[30].kind, "knocked down")
        hitDiglett(diglett(), 30)
        assertEquals(1, diglett().score, "a Diglett counts once")

        val gengar = start(PinballTable.GENGAR)
        host.tick(70)  // the Gastlys have turned and walk left
        // Score 9 plus one Gastly reaches 10 and moves to phase 1.
        gengar().score = 9
        hitGhost(gengar(), 6)
        assertEquals(10 to 1, gengar().score to gengar().phase, "the tenth Gastly brings Haunter")
        gengar().score = 19
        repeat(71) { place(gengar(), 0xA6, 0x46, 0, 0); host.tick() }  // the ball waits in the lane
        // Each Haunter, paired in order with 0x5E and 0x1E, must stand more than 8 pixels right of
        // its value.
        assertEquals(listOf(true, true), gengar().sprites().filter { it.kind == 7 }.zip(listOf(0x5E, 0x1E)).map { (s, lo) -> s.x > lo + 8 }, "the Haunters walk")
        hitGhost(gengar(), 7)
        assertEquals(20 to 2, gengar().score to gengar().phase, "the tenth Haunter brings Gengar")
        // Tile (8, 5) has no collision once Gengar appears.
        assertEquals(0, gengar().collisionTile(8, 5), "the gravestones crumble")
        hitGhost(gengar(), 8)
        // Hitting Gengar counts a boss hit.
        assertEquals(1, gengar().bossHits)
    }

    @Test
    fun `a drained ball costs four points on Meowth and Seel, nothing on Gengar and ends the Diglett game`() {
        // A drain from 10 leaves 6 on Meowth, Seel's 2 drops to 0, and Gengar keeps 10; each time
        // the ball returns to the lane at x 0xA600 with entering set.
        for ((table, after) in listOf(PinballTable.MEOWTH to 6, PinballTable.SEEL to 0, PinballTable.GENGAR to 10)) {
            val sim = start(table)
            sim().score = if (table == PinballTable.SEEL) 2 else 10
            // At x 80, y 0xA6, moving down at 0x300, the ball drains within one tick.
            place(sim(), 80, 0xA6, 0, 0x300)
            host.tick()
            assertEquals(after, sim().score, "$table")
            assertTrue(sim().state == 1 && sim().entering && sim().x == 0xA600, "$table back in the lane")
        }
        val sim = start(PinballTable.DIGLETT)
        sim().score = 5
        val before = coins
        place(sim(), 80, 0xA6, 0, 0x300)
        host.tick()
        assertEquals(2, sim().state)
        // On Diglett the drain ends the game (state 2) and pays 15 for a score of 5.
        assertEquals(before + 15, coins)
    }

    @Test
    fun `time out or goal pays the table's winnings once, then the table returns to idle`() {
        // Runs one finish, checks the pay on the ending tick, checks that state 2 holds for 58
        // more ticks, then checks idle two ticks later with no second payment.
        fun settle(table: PinballTable, expected: Int, finish: (() -> PinballSimulation) -> Unit) {
            val sim = start(table)
            val before = coins
            finish(sim)
            host.tick()
            assertEquals(2, sim().state, "$table")
            assertEquals(before + expected, coins, "$table")
            host.tick(58)
            assertEquals(2, sim().state, "$table")
            host.tick(2)
            assertEquals(0, sim().state, "$table")
            assertEquals(before + expected, coins, "$table paid once")
        }
        // remaining drops by 3 per tick, so 2 runs out on the next tick: Seel at score 5 pays 20
        // and Gengar at 14 pays 58.
        settle(PinballTable.SEEL, 20) { it().score = 5; it().remaining = 2 }
        settle(PinballTable.GENGAR, 58) { it().score = 14; it().remaining = 2 }
        // 19 plus a jewel catch at streak 0 makes 20, and Meowth pays 60.
        settle(PinballTable.MEOWTH, 60) {
            it().score = 19; it().streak = 0
            it().jewels += PinballSimulation.Jewel(120, 0x58 shl 8, 0, 0, 0x58, landed = true)
            place(it(), 120, 0x58, 0, 0)
        }
        // Once idle, the screen shows a score of 0.
        assertTrue("Score: 0" in TestHost.drawn())

        val diglett = start(PinballTable.DIGLETT)
        val before = coins
        // Hitting every Diglett from 30 down to 0 brings up Dugtrio (kind 4); three upward shots
        // from x 80, y 36, each given 11 ticks, win and pay 150.
        for (i in 30 downTo 0) hitDiglett(diglett(), i)
        assertTrue(diglett().sprites().any { it.kind == 4 }, "Dugtrio comes up")
        repeat(3) {
            place(diglett(), 80, 36, 0, -0x100)
            host.tick(11)
        }
        assertTrue(diglett().won && diglett().state == 2)
        assertTrue("You win!" in TestHost.drawn())
        assertEquals(before + 150, coins)
    }

    @Test
    fun `quit closes the screen and pauses, and reopening resumes the game`() {
        val sim = start(PinballTable.GENGAR)
        sim().score = 7
        host.tick(5)
        host.input("key ESCAPE")
        assertNull(host.client.screen)
        val remaining = sim().remaining
        host.tick(10)
        // remaining is unchanged while the screen is closed.
        assertEquals(remaining, sim().remaining, "paused")
        host.input("/cobblemonminigames pinballgengar")
        assertTrue(host.client.screen is PinballScreen)
        assertEquals(1 to 7, sim().state to sim().score)
        assertTrue("Score: 7" in TestHost.drawn())
        host.tick()
        // One tick after reopening, remaining has dropped by 3.
        assertEquals(remaining - 3, sim().remaining, "running again")
    }

    @Suppress("UNCHECKED_CAST")
    private fun session(table: PinballTable): PinballSession {
        // Reads the controller's private TYPES map by reflection to get the table's session type,
        // so the test uses the same session as the controller.
        val types = PinballController::class.java.getDeclaredField("TYPES").apply { isAccessible = true }
            .get(PinballController) as Map<PinballTable, SessionType<PinballSession>>
        return SessionManager.getOrCreate(host.player.uuid, types.getValue(table))
    }

    /** Opens the table idle with that many coins; the result reads the session's current simulation. */
    private fun open(table: PinballTable, coins: Int): () -> PinballSimulation {
        session(table).reset()
        setCoins(coins.toLong())
        host.input("/cobblemonminigames pinball ${table.id}")
        // The lambda reads simulation on every call, so callers see whatever simulation the
        // session holds at that moment.
        return { session(table).simulation }
    }

    private fun start(table: PinballTable): () -> PinballSimulation =
        open(table, 1).also { host.input("key SPACE"); assertEquals(1, it().state) }

    private fun place(sim: PinballSimulation, x: Int, y: Int, vx: Int, vy: Int) {
        // Clearing entering takes the ball out of the lane state; spin is zeroed so only the given
        // velocity acts.
        sim.entering = false
        sim.x = x shl 8; sim.y = y shl 8; sim.vx = vx; sim.vy = vy; sim.spin = 0
    }

    /** Rolls the ball up into Diglett [i] from just below his 2 x 2 tile block. */
    private fun hitDiglett(sim: PinballSimulation, i: Int) {
        val c = PinballData.diglettCoords
        // Places the ball at the block's tile column times 8 plus 8, and 19 pixels below its tile
        // row times 8, moving up at 0x200; tile (3, 4) gives x 32, y 51.
        place(sim, c[i * 2] * 8 + 8, c[i * 2 + 1] * 8 + 19, 0, -0x200)
        host.tick()
    }

    /** Puts the ball on the first ghost sprite of that kind (6 Gastly, 7 Haunter, 8 Gengar). */
    private fun hitGhost(sim: PinballSimulation, kind: Int) {
        val ghost = sim.sprites().first { it.kind == kind }
        place(sim, ghost.x, ghost.y, 0, 0)
        host.tick()
    }
}
