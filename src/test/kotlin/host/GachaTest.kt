/*
 * Tests the gacha machines: the species catalogue built from the spawn pool, the wager controls,
 * pulls that award a Pokémon or an item, refusals, and an award completed after the player leaves.
 * Screen state is read by reflection on GachaScreen's private fields. config.yml and the
 * per-machine gacha files are rewritten for a test through withConfig and the set helper. open
 * goes through closeScreen, so a result left on screen does not carry into the next open.
 */
package host

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.arcade.machine.MachineLauncher
import com.talvario.cobblemonminigames.games.gacha.GachaController
import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import com.talvario.cobblemonminigames.games.gacha.GachaScreen
import com.talvario.cobblemonminigames.games.gacha.network.GachaActionPacket
import com.talvario.cobblemonminigames.games.gacha.pool.GachaSpeciesCatalog
import dev.architectury.event.events.common.PlayerEvent
import dev.architectury.networking.NetworkManager
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GachaTest {
    private val host = TestHost.host

    /** A field of the open gacha screen: what it shows as digits (balance, wager) or result. */
    private fun shown(name: String): Any? =
        GachaScreen::class.java.getDeclaredField(name).apply { isAccessible = true }.get(host.client.screen)

    /** Closes the open screen; a result still shown is closed first, or the next open would show it again. */
    private fun closeScreen() {
        // Phase 2 is the shown result, which ESCAPE dismisses before the screen is cleared.
        if (host.client.screen is GachaScreen && shown("phase") == 2) host.input("key ESCAPE")
        host.client.setScreen(null)
        // runTasks lets the work queued by closing the screen finish before the next command.
        host.runTasks()
    }

    private fun open(command: String) {
        closeScreen()
        host.input(command)
        // The last chat line is the failure message, so a refused open reports why.
        assertTrue(host.client.screen is GachaScreen, host.player.chatLog.lastOrNull()?.string)
    }

    /** Sets `gacha.<machine>.<key>` in config.yml's text. */
    private fun set(config: String, machine: String, key: String, value: Any): String {
        // The search starts at the `\n  <machine>:\n` line and takes the first four-space `key:`
        // line after it, so the same key under other machines is left alone. For example, set(c,
        // "basic", "enabled", false) rewrites basic's enabled line; !! throws if no such line
        // follows.
        val line = Regex("\n    $key: [^\n]*").find(config, config.indexOf("\n  $machine:\n"))!!
        return config.replaceRange(line.range, "\n    $key: $value")
    }

    private fun pullToResult() {
        host.input("key SPACE")
        // 105 ticks covers the spin, so the result is showing afterwards.
        host.tick(105)
    }

    @Test
    fun `the species catalogue is built bucket by bucket from the spawn pool and the machines draw from it`() {
        // Each rarity bucket is reduced to its species paths, in catalogue order.
        val byRarity = GachaSpeciesCatalog.snapshot.entriesByRarity.mapValues { (_, entries) -> entries.map { it.speciesId.path } }
        assertEquals(
            mapOf(
                GachaRarity.COMMON to listOf("magikarp", "pidgey", "rattata"),
                GachaRarity.UNCOMMON to listOf("eevee", "meowth", "pikachu"),
                GachaRarity.RARE to listOf("charizard", "lapras", "vulpix"),
                GachaRarity.ULTRA_RARE to listOf("dratini", "mewtwo"),
            ),
            byRarity,
        )
        setCoins(50)
        open("/cobblemonminigames gacha ultra")
        // Draws five times, 40 ticks apart, collecting all text shown across the pages the screen
        // steps through.
        val pages = (1..5).flatMap { TestHost.drawn().also { host.tick(40) } }
        // The ultra machine lists COMMON 45%, UNCOMMON 35% and RARE 20%, and no ULTRA RARE line.
        assertTrue(pages.containsAll(listOf("COMMON: 45.0%", "UNCOMMON: 35.0%", "RARE: 20.0%")), pages.toString())
        assertFalse(pages.any { it.startsWith("ULTRA RARE") }, pages.toString())

        open("/cobblemonminigames gacha basic")
        pullToResult()
        // A basic pull only gives one of the three common species.
        assertTrue(shown("resultSpecies") in listOf("cobblemon:magikarp", "cobblemon:pidgey", "cobblemon:rattata"), shown("resultSpecies").toString())
        closeScreen()
    }

    @Test
    fun `the screen shows balance and wager, and the wager moves by the chosen digit within the machine's limits`() {
        setCoins(3000)
        open("/cobblemonminigames gacha great")
        // Great opens with the 3000 balance and its 250 minimum wager, within a range of 250-9999.
        assertEquals(3000L, shown("balance"))
        assertEquals(250, shown("wager"))
        assertTrue(TestHost.drawn().contains("Insert 250-9999 coins"), TestHost.drawn().toString())
        // UP raises the selected digit, starting with the ones: 250 becomes 251, and after LEFT
        // the tens give 261. Two more LEFTs reach the thousands, where ten UPs clamp at 9999; DOWN
        // takes off 1000 for 8999, and nine more clamp at 250.
        host.input("key UP")
        assertEquals(251, shown("wager"))
        host.input("key LEFT")
        host.input("key UP")
        assertEquals(261, shown("wager"))
        host.input("key LEFT")
        host.input("key LEFT")
        repeat(10) { host.input("key UP") }
        assertEquals(9999, shown("wager"))
        host.input("key DOWN")
        assertEquals(8999, shown("wager"))
        repeat(9) { host.input("key DOWN") }
        assertEquals(250, shown("wager"))
        closeScreen()
    }

    @Test
    fun `a pull takes the wager, spins, gives the configured Pokemon or item and shows and announces it`() {
        withConfig(
            mapOf(
                "config.yml" to { c ->
                    listOf("usePokemonList" to true, "shinyChancePercent" to 100, "aspectChancePercent" to 100)
                        .fold(c) { acc, (key, value) -> set(acc, "basic", key, value) }
                        .let { set(it, "master", "useItemList", true) }
                },
                "gacha/basic.yml" to { _ -> "pokemons:\n  - id: cobblemon:meowth\n    weight: 1\nitems: []\n" },
                "gacha/master.yml" to { _ -> "pokemons: []\nitems:\n  - id: minecraft:diamond\n    rarity: common\n    quantity: 2\n" },
            ),
        ) {
            setCoins(5000)
            open("/cobblemonminigames gacha basic")
            host.input("key SPACE")
            // Basic costs 50, so 5000 becomes 4950.
            assertEquals(4950, coins())
            assertTrue(TestHost.drawn().contains("Spinning..."), TestHost.drawn().toString())
            host.tick(105)
            assertTrue(host.player.chatLog.any { it.string == "You obtained Meowth" })
            val result = TestHost.drawn()
            assertTrue(result.containsAll(listOf("You got Meowth", " · SHINY")), result.toString())
            // With the aspect chance at 100%, one of the two regional labels must appear.
            assertTrue(" · ALOLA" in result || " · GALAR" in result, result.toString())

            open("/cobblemonminigames gacha master")
            // Master shows 4500, and paying it takes 4950 down to 450.
            assertTrue(TestHost.drawn().contains("Insert 4500 coins"), TestHost.drawn().toString())
            host.input("key SPACE")
            assertEquals(450, coins())
            host.tick(105)
            // Sums the diamonds in slots 0 to 35, which must equal the configured quantity of 2.
            assertEquals(2, (0 until 36).sumOf { host.player.inventory.getItem(it).let { s -> if (s.item == Items.DIAMOND) s.count else 0 } })
            assertEquals("You obtained item.minecraft.diamond x2!", TestHost.lastChat())
            assertTrue(TestHost.drawn().contains("You got item.minecraft.diamond x2"), TestHost.drawn().toString())
        }
    }

    @Test
    fun `aspect pulls skip mega and gmax forms, and no shiny chance gives no shiny`() {
        // Charizard is the only entry; even at a 100% aspect chance resultAspects stays empty, and
        // a 0% shiny chance gives no shiny label.
        withConfig(
            mapOf(
                "config.yml" to { c ->
                    listOf("usePokemonList" to true, "shinyChancePercent" to 0, "aspectChancePercent" to 100)
                        .fold(c) { acc, (key, value) -> set(acc, "basic", key, value) }
                },
                "gacha/basic.yml" to { _ -> "pokemons:\n  - id: charizard\n    weight: 1\nitems: []\n" },
            ),
        ) {
            setCoins(50)
            open("/cobblemonminigames gacha basic")
            pullToResult()
            assertEquals("cobblemon:charizard", shown("resultSpecies"))
            assertEquals(emptySet<String>(), shown("resultAspects"))
            assertFalse(TestHost.drawn().any { it.contains("SHINY") || it.contains("MEGA") || it.contains("Special form") }, TestHost.drawn().toString())
        }
    }

    @Test
    fun `refusals give their message and take nothing`() {
        setCoins(100)
        withConfig(
            mapOf(
                "config.yml" to { c ->
                    set(set(set(set(set(c, "basic", "enabled", false), "great", "usePokemonList", true), "great", "useItemList", true),
                        "ultra", "usePokemonList", true), "master", "useItemList", true)
                },
                "gacha/ultra.yml" to { _ -> "pokemons:\n  - id: cobblemon:missingno\n    weight: 1\nitems: []\n" },
            ),
        ) {
            for ((machine, message) in listOf(
                "basic" to "This gacha machine is disabled.",
                "great" to "This machine's Pokémon and item lists are both on. Check the config.",
                "ultra" to "No Pokémon are left in this machine.",
                "master" to "This machine has no items to give.",
            )) {
                host.input("/cobblemonminigames gacha $machine")
                assertNull(host.client.screen, machine)
                // dropLast(1) skips the final chat line, so the refusal is the message before it.
                assertEquals(message, host.player.chatLog.dropLast(1).last().string)
            }
        }
        // None of the four refusals took coins.
        assertEquals(100, coins())

        setCoins(10)
        open("/cobblemonminigames gacha basic")
        host.input("key SPACE")
        assertTrue(TestHost.drawn().containsAll(listOf("Not enough coins!", "Cost: 50 coins")), TestHost.drawn().toString())
        // Sends the pull packet straight to the server, past the screen's check; the server also
        // refuses it, so 10 coins remain and the screen stays at phase 0.
        NetworkManager.sendToServer(GachaActionPacket(GachaController.ACTION_PULL))
        host.runTasks()
        assertEquals(10, coins())
        assertEquals(0, shown("phase"))

        setCoins(100)
        open("/cobblemonminigames gacha basic")
        // Disabling the machine while its screen is open makes the next pull fail with the
        // disabled message and no charge.
        withConfig({ c -> set(c, "basic", "enabled", false) }) {
            host.input("key SPACE")
            assertTrue(TestHost.drawn().contains("This gacha machine is disabled."), TestHost.drawn().toString())
            assertEquals(100, coins())
        }
    }

    @Test
    fun `a player who leaves mid-spin still receives the award`() {
        closeScreen()
        val leaver = ServerPlayer(host.server, "Leaver")
        host.server.playerList.addPlayer(leaver)
        try {
            setCoins(100, leaver)
            val pidgey = PokemonSpecies.getByName("pidgey")!!
            // Six Pokémon fill the party, so the award has to go to the PC.
            repeat(6) { Cobblemon.storage.getParty(leaver).add(pidgey.create(5)) }
            // The machine is launched and the pull handled on the server directly, with no screen
            // needed for this player.
            assertTrue(MachineLauncher.gacha(GachaMachine.BASIC).launch(leaver))
            GachaController.handleAction(leaver, GachaController.ACTION_PULL, 0)
            assertEquals(50, CoinEconomy.countArcadeCoins(leaver))
            // After 50 ticks the award has not been given yet: the PC is still empty.
            host.tick(50)
            assertEquals(0, Cobblemon.storage.getPC(leaver).count())

            // Firing the quit event settles the pending award: the PC gains one Pokémon, the
            // player is told, and the balance stays at 50.
            PlayerEvent.PLAYER_QUIT.invoker().quit(leaver)
            assertEquals(1, Cobblemon.storage.getPC(leaver).count())
            assertEquals("Your party is full, so it was sent to your PC.", leaver.chatLog.last().string)
            assertEquals(50, CoinEconomy.countArcadeCoins(leaver))
        } finally {
            host.server.playerList.remove(leaver)
            SessionManager.removeAll(leaver.uuid)
            closeScreen()
        }
    }
}
