/*
 * Exercises the mod's chat commands through the shared test host: opening game screens, granting
 * coins and reloading the server and client config files. Each test issues a command with
 * host.input and reads the result from the client's current screen, the player's chat log or the
 * coin counts. withSecond and withFile wrap a test body so that the extra player, or the edited
 * config file, is undone in a finally block. This keeps the shared host usable by the tests that
 * run after a failure.
 */
package host

import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.ClientConfig
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.gacha.GachaScreen
import com.talvario.cobblemonminigames.games.pinball.PinballScreen
import com.talvario.cobblemonminigames.games.snake.SnakeScreen
import com.talvario.cobblemonminigames.registry.ModItems
import com.talvario.cobblemonminigames.shop.client.ShopScreen
import java.nio.file.Files
import net.minecraft.ChatFormatting
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandTest {
    private val host = TestHost.host
    private val dir = TestHost.configDir.resolve("cobblemonminigames")

    /**
     * Drops the first from messages, so a test can record chatLog.size and later see only what its
     * own commands added.
     */
    private fun chatSince(player: ServerPlayer, from: Int): List<Component> = player.chatLog.drop(from)

    /**
     * The message's RGB colour, or null when it has none; compared with ChatFormatting colours to
     * check warning and error styling.
     */
    private fun color(message: Component) = message.style.color?.value

    /** Runs [block] with a second joined player, who leaves afterwards. */
    private fun withSecond(block: (ServerPlayer) -> Unit) {
        val second = ServerPlayer(host.server, "Second")
        host.server.playerList.addPlayer(second)
        try {
            block(second)
        } finally {
            host.server.playerList.remove(second)
            SessionManager.removeAll(second.uuid)
        }
    }

    /** Runs [block] with a config file rewritten by [edit], then puts the file back (and reloads it with [reload]). */
    private fun withFile(name: String, edit: (String) -> String, reload: String, block: () -> Unit) {
        val file = dir.resolve(name)
        // The original text is read before the edit and written back in finally; running the
        // reload command afterwards makes the loaded config match the restored file again.
        val original = Files.readString(file)
        Files.writeString(file, edit(original))
        try {
            block()
        } finally {
            Files.writeString(file, original)
            host.input(reload)
        }
    }

    /**
     * Empties every slot from 0 to containerSize - 1, so later coin counts start from zero.
     */
    private fun clearInventory(player: ServerPlayer) =
        (0 until player.inventory.containerSize).forEach { player.inventory.setItem(it, ItemStack.EMPTY) }

    @Test
    fun `open commands open the screen for the player or the targets, report the count and refuse non-operators`() {
        host.input("/cobblemonminigames snake")
        assertTrue(host.client.screen is SnakeScreen)
        assertEquals("Opened snake for 1 player(s).", TestHost.lastChat())
        withSecond {
            host.input("/cobblemonminigames shop @a")
            assertTrue(host.client.screen is ShopScreen)
            assertEquals("Opened shop for 2 player(s).", TestHost.lastChat())
        }
        // A table id after pinball and a player name after gacha basic are accepted as extra
        // arguments.
        host.input("/cobblemonminigames pinball seel")
        assertTrue(host.client.screen is PinballScreen)
        host.input("/cobblemonminigames gacha basic Player")
        assertTrue(host.client.screen is GachaScreen)
        host.input("/cobblemonminigames pinballgengar")
        assertTrue(host.client.screen is PinballScreen)
        assertEquals("Opened pinballgengar for 1 player(s).", TestHost.lastChat())

        // At permission level 0 the command is rejected while parsing, so no screen opens and the
        // chat shows the parser's <--[HERE] marker; finally puts level 4 back for the other tests.
        host.player.permissionLevel = 0
        try {
            host.input("/cobblemonminigames home")
            assertTrue(host.client.screen == null)
            assertTrue(TestHost.lastChat().contains("<--[HERE]"), TestHost.lastChat())
        } finally {
            host.player.permissionLevel = 4
        }
        host.input("key ESCAPE")
    }

    @Test
    fun `givecoins fills coin cases before loose coins, tells both players, and gives nothing without room`() {
        withSecond { second ->
            val fromIssuer = host.player.chatLog.size
            second.inventory.add(ItemStack(ModItems.ARCADE_COIN_CASE.get()))
            // With a single empty coin case, the MAX_COINS grant fills it exactly and the 70 that
            // follow no longer fit, so they arrive as loose coins: stored equals MAX_COINS and
            // physical equals 70.
            host.input("/cobblemonminigames givecoins ${CoinEconomy.MAX_COINS} Second")
            host.input("/cobblemonminigames givecoins 70 Second")
            assertEquals(CoinEconomy.MAX_COINS.toLong(), CoinEconomy.countStoredArcadeCoins(second))
            assertEquals(70L, CoinEconomy.countPhysicalArcadeCoins(second))
            assertEquals("You received 70 Arcade Coins.", second.chatLog.last().string)
            assertEquals("Gave 70 Arcade Coins to Second.", TestHost.lastChat())
            // Two successful grants produced exactly two issuer messages.
            assertEquals(2, chatSince(host.player, fromIssuer).size)

            // 1000000 fits neither the full case nor the inventory, so nothing is added and the
            // receiver gets a red refusal.
            host.input("/cobblemonminigames givecoins 1000000 Second")
            assertEquals(70L, CoinEconomy.countPhysicalArcadeCoins(second))
            assertEquals("Could not receive 1000000 Arcade Coins: your Coin Cases and inventory do not have enough room.",
                second.chatLog.last().string)
            assertEquals(ChatFormatting.RED.color, color(second.chatLog.last()))

            clearInventory(second)
            // 36 stacks of 64 stone fill the main inventory; with no coin case left, the single
            // coin has nowhere to go.
            repeat(36) { second.inventory.add(ItemStack(Items.STONE, 64)) }
            host.input("/cobblemonminigames givecoins 1 Second")
            assertEquals(0L, CoinEconomy.countArcadeCoins(second))
            assertEquals("Could not receive 1 Arcade Coins: your inventory is full and you have no Coin Case.",
                second.chatLog.last().string)
            // The refused grants sent the issuer nothing, so the count since fromIssuer is still
            // the two from the successful grants.
            assertEquals(2, chatSince(host.player, fromIssuer).size)
        }
    }

    @Test
    fun `reload rereads config, notices a recipe toggle and keeps the old values on a malformed file`() {
        withFile("config.yml", {
            // Only the first enabled: true directly under snake: is switched off, so other games'
            // enabled keys keep their values; the crafting toggle is turned off too.
            it.replaceFirst(Regex("(snake:\\n  enabled:) true"), "$1 false")
                .replace("arcadeCoinCrafting: true", "arcadeCoinCrafting: false")
        }, "/cobblemonminigames reload") {
            val from = host.player.chatLog.size
            host.input("/cobblemonminigames reload")
            val reloaded = chatSince(host.player, from)
            // The reload sends a yellow line first and the confirmation second; the yellow line is
            // the notice the test name ties to the changed crafting toggle.
            assertEquals(ChatFormatting.YELLOW.color, color(reloaded[0]))
            assertEquals("Cobblemon Minigames config reloaded.", reloaded[1].string)
            host.input("/cobblemonminigames snake")
            assertEquals("Could not open snake.", TestHost.lastChat())

            // An unclosed flow sequence is invalid YAML, so this reload fails and the values from
            // the previous successful reload, both false, must stay in effect.
            Files.writeString(dir.resolve("config.yml"), "snake: [unclosed\n")
            host.input("/cobblemonminigames reload")
            assertTrue(TestHost.lastChat().startsWith("Failed to reload the Cobblemon Minigames config:"), TestHost.lastChat())
            assertEquals(ChatFormatting.RED.color, color(host.player.chatLog.last()))
            assertFalse(DefaultConfig.snakeEnabled)
            assertFalse(DefaultConfig.arcadeCoinCrafting)
        }
        // withFile has restored and reloaded the original file, so snake is enabled again.
        assertTrue(DefaultConfig.snakeEnabled)
    }

    @Test
    fun `reloadkeybind and reloadclient reread the client files, a rebound key drives its game, the console is refused`() {
        // A source with permission 4 but no player; execute returns 0 for both client reload
        // commands, which the test takes as refusal.
        val console = CommandSourceStack(null, host.server, 4)
        val dispatcher = host.server.commands.dispatcher
        assertEquals(0, dispatcher.execute("cobblemonminigames reloadkeybind", console))
        assertEquals(0, dispatcher.execute("cobblemonminigames reloadclient", console))

        // Every volume: line is set to 0.5, and the reload must carry that value into
        // ClientConfig.volume.
        withFile("client.yml", { it.replace(Regex("volume: .*"), "volume: 0.5") }, "/cobblemonminigames reloadclient") {
            host.input("/cobblemonminigames reloadclient")
            assertEquals("Arcade client config reloaded.", TestHost.lastChat())
            assertEquals(0.5f, ClientConfig.volume)
        }
        // The file also lacks a game and cannot be written, so the reload's rewrite fails and the binding must still hold.
        withFile("keybinds.yml", {
            // Snake's start binding is cut from Space, Enter and A down to W, and the second
            // replace deletes the whole derby block.
            it.replace("snake:\n  start:\n  - KEY_SPACE\n  - KEY_ENTER\n  - KEY_A", "snake:\n  start:\n  - KEY_W")
                .replace(Regex("\nderby:\n(  .*\n)+"), "\n")
        }, "/cobblemonminigames reloadkeybind") {
            val file = dir.resolve("keybinds.yml").toString()
            // chattr needs a Linux filesystem that supports the immutable flag; the -i in finally
            // must run before withFile writes the original file back.
            ProcessBuilder("chattr", "+i", file).start().waitFor()
            try {
                host.input("/cobblemonminigames reloadkeybind")
            } finally {
                ProcessBuilder("chattr", "-i", file).start().waitFor()
            }
            assertEquals("Arcade keybinds reloaded.", TestHost.lastChat())
            clearInventory(host.player)
            host.input("give cobblemonminigames:arcade_coin 5")
            host.input("/cobblemonminigames snake")
            // Space is no longer bound to start, so the five coins stay five.
            host.input("key SPACE")
            host.tick(2)
            assertEquals(5L, CoinEconomy.countArcadeCoins(host.player))
            // W now starts snake and takes one coin, leaving 4.
            host.input("key W")
            host.tick(2)
            assertEquals(4L, CoinEconomy.countArcadeCoins(host.player))
            host.input("key ESCAPE")
        }
    }
}
