/*
 * Tests the coin shop end to end: catalogue YAML files in the config directory, the client screen
 * opened by command and clicked at fixed points, and purchases sent as a buy packet or made by
 * direct ShopController.handleBuy calls. Each buy is checked in coins, inventory, party or PC,
 * chat and the sound played, and a refused buy must leave all of these unchanged.
 */
package host

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.shop.ShopController
import com.talvario.cobblemonminigames.shop.client.ShopClient
import com.talvario.cobblemonminigames.shop.client.ShopScreen
import com.talvario.cobblemonminigames.shop.network.ShopBuyPacket
import dev.architectury.networking.NetworkManager
import java.nio.file.Files
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Screen coordinates of the shop's parts on the host's 427x240 screen, as `screen` shows them. */
class ShopTest {
    private val host = TestHost.host
    private val catalogue = TestHost.configDir.resolve("cobblemonminigames/shop/arcade.yml")
    /**
     * Entry key with fields split by |; its 500 is the price the Magikarp buys below take, 900 to
     * 400 and 3500 to 3000.
     */
    private val magikarp = "pokemon|cobblemon:magikarp|500|common|5|false|"

    /**
     * Slots 0 to 35 are the hotbar and main inventory, so armour and offhand are not counted;
     * stacks of the item are summed.
     */
    private fun count(player: ServerPlayer, item: Item) = (0 until 36).sumOf { slot ->
        player.inventory.getItem(slot).let { if (it.item == item) it.count else 0 }
    }

    private fun openShop() {
        // Clears any open screen first, so the assert sees the screen this command opened and not
        // one left from earlier.
        host.client.setScreen(null)
        host.input("/cobblemonminigames shop")
        assertTrue(host.client.screen is ShopScreen)
    }

    @Test
    fun `first start copies the catalogue, an edited copy is kept, an upper-case YML extension loads, and the shop shows and scrolls its entries`() {
        val bundled = javaClass.classLoader.getResource("config/cobblemonminigames/shop/arcade.yml")!!.readText()
        assertEquals(bundled, Files.readString(catalogue))
        setCoins(1234)
        openShop()
        // 1234 coins are drawn as 1.2k; clicking 40,72 switches to the Pokemon category, where the
        // 2000-coin entry is drawn as 2k.
        assertTrue(TestHost.drawn().containsAll(listOf("Valuables", "Consumables", "item.minecraft.emerald x4", "100", "Total", "1.2k")), TestHost.drawn().toString())
        host.input("click 40 72")
        assertTrue(TestHost.drawn().containsAll(listOf("Starters", "Prizes", "Bulbasaur Lv. 5", "Squirtle Lv. 5", "2k")), TestHost.drawn().toString())

        withConfig(mapOf("shop/arcade.yml" to { it.replace("name: Valuables", "name: Gems") })) {
            assertTrue(Files.readString(catalogue).contains("name: Gems"))
            openShop()
            assertTrue(TestHost.drawn().contains("Gems"), TestHost.drawn().toString())
        }

        // Nine entries with quantities 1 to 9 give a list long enough to scroll; joinToString's ",
        // " separator makes them a YAML flow list.
        val stones = (1..9).joinToString { "{type: item, id: minecraft:stone, quantity: $it, price: 1}" }
        // The category id takes the file name as its prefix, as arcade.yml gives arcade:items, so
        // these stones appear as cobblemon:stones after the arcade categories.
        val upperCase = catalogue.resolveSibling("cobblemon.YML")
        Files.writeString(upperCase, "categories:\n- {id: stones, name: Stones, icon: minecraft:stone, subcategories: [{name: Rocks, items: [$stones]}]}\n")
        try {
            TestHost.console("cobblemonminigames reload")
            openShop()
            assertEquals(listOf("arcade:items", "arcade:pokemon", "cobblemon:stones"), ShopClient.categories().map { it.id })
            host.input("click 40 96")
            fun secondRowY() = host.client.renderFrame(0, 0, 0f).strings.first { it.text == "item.minecraft.stone x2" }.y
            val top = secondRowY()
            // A horizontal scroll (scrollX 1) must not move the list; a vertical one of -1 scrolls
            // down, so the row is drawn higher, with a smaller y.
            host.client.screen!!.mouseScrolled(250.0, 120.0, 1.0, 0.0)
            assertEquals(top, secondRowY())
            host.client.screen!!.mouseScrolled(250.0, 120.0, 0.0, -1.0)
            assertTrue(secondRowY() < top)
        } finally {
            // Deleting the file and reloading leave only the bundled catalogue for the tests that
            // follow.
            Files.delete(upperCase)
            TestHost.console("cobblemonminigames reload")
        }
    }

    @Test
    fun `buying takes the price, gives the item or the Pokemon and brings the result and notification back`() {
        setCoins(1000)
        val emeralds = count(host.player, Items.EMERALD)
        openShop()
        // The first entry's buy button: 4 emeralds for 100 coins, so 1000 becomes 900.
        host.input("click 360 62")
        assertEquals(900, CoinEconomy.countArcadeCoins(host.player))
        assertEquals(emeralds + 4, count(host.player, Items.EMERALD))
        assertTrue(TestHost.drawn().containsAll(listOf("900", "item.minecraft", ".emerald")), TestHost.drawn().toString())
        assertEquals("cobblemonminigames:common", host.client.soundManager.played.last().id().toString())

        // Read before buying, since the chat line after the Magikarp depends on whether the party
        // had room.
        val partyFull = Cobblemon.storage.getParty(host.player).count() == 6
        host.input("click 40 72")
        // Opens the subcategory whose first entry, bought at 360,62, is the 500-coin Magikarp.
        host.input("click 80 76")
        host.input("click 360 62")
        assertEquals(400, CoinEconomy.countArcadeCoins(host.player))
        val chat = host.player.chatLog.takeLast(2).map { it.string }
        assertEquals("You obtained Magikarp", chat[0])
        assertEquals(if (partyFull) "Your party is full, so it was sent to your PC." else "It was added to your party.", chat[1])
        assertTrue(TestHost.drawn().containsAll(listOf("400", "item.cobblemon", ".pokemon_model")), TestHost.drawn().toString())
    }

    @Test
    fun `a full party sends the Pokemon to the PC, and short coins, unknown or disabled entries take nothing`() {
        setCoins(100)
        openShop()
        host.input("click 40 72")
        val party = Cobblemon.storage.getParty(host.player).count()
        // 100 coins cannot pay the first entry shown, and the packet for the 2000-coin Bulbasaur
        // is refused too; coins on server and client and the party size stay as they were.
        host.input("click 360 62")
        NetworkManager.sendToServer(ShopBuyPacket("arcade:pokemon", "Starters", "pokemon|cobblemon:bulbasaur|2000|rare|5|false|"))
        host.runTasks()
        assertEquals(100, CoinEconomy.countArcadeCoins(host.player))
        assertEquals(100, ShopClient.coins())
        assertEquals(party, Cobblemon.storage.getParty(host.player).count())

        // A second player whose party is filled with six Pidgey shows the PC path without touching
        // the host player's party.
        val second = ServerPlayer(host.server, "Buyer")
        host.server.playerList.addPlayer(second)
        try {
            setCoins(3500, second)
            val species = PokemonSpecies.getByName("pidgey")!!
            repeat(6) { Cobblemon.storage.getParty(second).add(species.create(5)) }
            ShopController.handleBuy(second, "arcade:pokemon", "Prizes", magikarp)
            assertEquals(3000, CoinEconomy.countArcadeCoins(second))
            assertEquals(listOf("Magikarp"), Cobblemon.storage.getPC(second).map { it.species.name })
            assertEquals("Your party is full, so it was sent to your PC.", second.chatLog.last().string)
            // The same entry with its price changed to 1 is refused, so the balance stays at 3000.
            ShopController.handleBuy(second, "arcade:pokemon", "Prizes", "pokemon|cobblemon:magikarp|1|common|5|false|")
            assertEquals(3000, CoinEconomy.countArcadeCoins(second))
        } finally {
            host.server.playerList.remove(second)
            SessionManager.removeAll(second.uuid)
        }

        // Inserts enabled: false under the diamond item and the pokemon category, matching the
        // file's indentation, since a mismatch would leave the text unchanged.
        withConfig(mapOf("shop/arcade.yml" to {
            it.replace("            id: minecraft:diamond\n", "            id: minecraft:diamond\n            enabled: false\n")
                .replace("  - id: pokemon\n", "  - id: pokemon\n    enabled: false\n")
        })) {
            openShop()
            assertEquals(listOf("arcade:items"), ShopClient.categories().map { it.id })
            assertFalse(TestHost.drawn().contains("item.minecraft.diamond"), TestHost.drawn().toString())
            ShopController.handleBuy(host.player, "arcade:items", "Valuables", "item|minecraft:diamond|250|uncommon|1")
            assertEquals(100, CoinEconomy.countArcadeCoins(host.player))
        }
    }
}
