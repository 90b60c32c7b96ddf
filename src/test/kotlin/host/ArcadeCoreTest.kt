/*
 * Drives the shared TestHost through typed input, packets and ticks to check the arcade's common
 * paths end to end. These are the home screen and its tiles, machine and gacha blocks, the
 * two-by-two pinball table, the coin case, config-driven recipe removal, the creative tab, and
 * client-side sound and reward notifications. Assertions read server state (SessionManager,
 * CoinEconomy, level drops) and client state (the open screen and TestHost.drawn text) after each
 * step. Tests that change the config or inventory restore it themselves, since the host is shared.
 */
package host

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.economy.CoinCaseAction
import com.talvario.cobblemonminigames.arcade.economy.CoinCaseActionPacket
import com.talvario.cobblemonminigames.arcade.economy.CoinCaseScreen
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeRewardNotificationPacket
import com.talvario.cobblemonminigames.config.ClientConfig
import com.talvario.cobblemonminigames.games.pinball.PinballBlock
import com.talvario.cobblemonminigames.games.pinball.PinballTable
import com.talvario.cobblemonminigames.home.ArcadeViewActionPacket
import com.talvario.cobblemonminigames.home.HomeActionPacket
import com.talvario.cobblemonminigames.home.HomeScreen
import com.talvario.cobblemonminigames.registry.ModItems
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.shop.client.ShopScreen
import com.talvario.cobblemonminigames.sound.ArcadeSounds
import dev.architectury.event.events.common.LifecycleEvent
import dev.architectury.networking.NetworkManager
import java.nio.file.Files
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ArcadeCoreTest {
    /**
     * The same TestHost.host is used by the other test classes, so screens, sessions and inventory
     * left open here would leak into later tests; each test closes its screen with Escape.
     */
    private val host = TestHost.host
    /**
     * A getter, so every read goes to the host's current player instead of one captured when the
     * class was built.
     */
    private val player get() = host.player
    /**
     * client.yml is read from this folder in the sound test.
     */
    private val modDir = TestHost.configDir.resolve("cobblemonminigames")

    /**
     * Builds an id in the mod's namespace, e.g. id("snake_machine") is
     * cobblemonminigames:snake_machine.
     */
    private fun id(path: String) = ResourceLocation.fromNamespaceAndPath("cobblemonminigames", path)

    /**
     * The caller asserts right after sending, so runTasks is called first to let the host process
     * what the send queued.
     */
    private fun send(packet: CustomPacketPayload) {
        NetworkManager.sendToServer(packet)
        host.runTasks()
    }

    /**
     * Walks every slot index of the inventory container, not just the hotbar, and sets it to
     * EMPTY.
     */
    private fun clearInventory() = (0 until player.inventory.containerSize).forEach { player.inventory.setItem(it, ItemStack.EMPTY) }

    @Test
    fun `home opens from the arcade block, each tile opens its game, the shop goes back home and closing clears the view`() {
        // Each entry is a tile title, the game it must start and the simple class name of the
        // screen it must open; pinball titles capitalise the table id, so an id of seel gives
        // "Seel Pinball".
        val tiles = listOf(
            Triple("Roulette", ArcadeGame.ROULETTE, "RouletteScreen"),
            Triple("Slot Machine", ArcadeGame.SLOT_MACHINE, "SlotMachineScreen"),
            Triple("Derby", ArcadeGame.DERBY, "DerbyScreen"),
            Triple("Voltorb Flip", ArcadeGame.VOLTORB_FLIP, "VoltorbFlipScreen"),
            Triple("Blackjack", ArcadeGame.BLACKJACK, "BlackjackScreen"),
            Triple("Flappy Bird", ArcadeGame.FLAPPY_BIRD, "FlappyBirdScreen"),
            Triple("Block Stacker", ArcadeGame.BLOCK_STACKER, "BlockStackerScreen"),
            Triple("Snake", ArcadeGame.SNAKE, "SnakeScreen"),
        ) + PinballTable.entries.map { Triple("${it.id.replaceFirstChar(Char::uppercase)} Pinball", it.game, "PinballScreen") }
        // Using the plain arcade block is what opens the home screen at the start.
        host.input("use cobblemonminigames:arcade_block")
        // Every iteration must begin on HomeScreen, which is why the loop ends by reopening home
        // with the command.
        for ((title, game, screen) in tiles) {
            assertTrue(host.client.screen is HomeScreen, title)
            clickText(title)
            assertTrue(SessionManager.isGameActive(player, game), title)
            assertEquals(screen, host.client.screen?.javaClass?.simpleName, title)
            host.input("/cobblemonminigames home")
        }
        // After the last game, home is reopened, so the Shop tile is clicked from home.
        clickText("Shop")
        assertTrue(host.client.screen is ShopScreen)
        host.input("click 47 18") // the back button at the shop window's top-left corner
        assertTrue(host.client.screen is HomeScreen)
        // Escape must both close the screen and end the home session on the server.
        host.input("key ESCAPE")
        assertNull(host.client.screen)
        assertFalse(SessionManager.isHomeActive(player))
    }

    @Test
    fun `home leaves out disabled games and the server refuses what home did not offer`() {
        // Only the first "snake:" block with enabled true is flipped, so the change is limited to
        // that game's section.
        withConfig({ it.replaceFirst(Regex("snake:\\n  enabled: true"), "snake:\n  enabled: false") }) {
            host.input("/cobblemonminigames home")
            // Flappy Bird is checked as well so the Snake assertion cannot pass just because
            // nothing was drawn.
            assertFalse("Snake" in TestHost.drawn(), TestHost.drawn().toString())
            assertTrue("Flappy Bird" in TestHost.drawn())
            // Sending the Snake action by hand checks the server side: it must refuse the disabled
            // game and keep the player on home.
            send(HomeActionPacket(ArcadeGame.SNAKE.networkId))
            assertTrue(SessionManager.isHomeActive(player))
        }
        // Once home is closed there is no home session, so even an enabled game requested this way
        // must not start.
        host.input("key ESCAPE")
        send(HomeActionPacket(ArcadeGame.ROULETTE.networkId))
        assertFalse(SessionManager.isGameActive(player, ArcadeGame.ROULETTE))

        // The shop is opened by command rather than from home, so its back-to-home action is
        // expected to change nothing: the shop screen and shop session both stay.
        host.input("/cobblemonminigames shop")
        send(ArcadeViewActionPacket(ArcadeViewActionPacket.ACTION_SHOP_HOME))
        assertTrue(host.client.screen is ShopScreen)
        assertTrue(SessionManager.isGameActive(player, ArcadeGame.SHOP))
        host.input("key ESCAPE")
    }

    @Test
    fun `every machine block opens its game, gacha machine or pinball table`() {
        val games = listOf(
            Triple("snake_machine", ArcadeGame.SNAKE, "SnakeScreen"),
            Triple("flappybird_machine", ArcadeGame.FLAPPY_BIRD, "FlappyBirdScreen"),
            Triple("blockstacker_machine", ArcadeGame.BLOCK_STACKER, "BlockStackerScreen"),
            Triple("blackjack_machine", ArcadeGame.BLACKJACK, "BlackjackScreen"),
            Triple("derby_machine", ArcadeGame.DERBY, "DerbyScreen"),
            Triple("voltorbflip_machine", ArcadeGame.VOLTORB_FLIP, "VoltorbFlipScreen"),
            Triple("slotmachine_machine", ArcadeGame.SLOT_MACHINE, "SlotMachineScreen"),
            Triple("shop_machine", ArcadeGame.SHOP, "ShopScreen"),
            Triple("roulette_machine", ArcadeGame.ROULETTE, "RouletteScreen"),
        ) + PinballTable.entries.map { Triple(it.blockId, it.game, "PinballScreen") }
        // Each block is used, its game session and screen class checked, and the screen closed
        // before the next one.
        for ((block, game, screen) in games) {
            host.input("use cobblemonminigames:$block")
            assertTrue(SessionManager.isGameActive(player, game), block)
            assertEquals(screen, host.client.screen?.javaClass?.simpleName, block)
            host.input("key ESCAPE")
        }
        // Each gacha tier is paired with the minimum wager its screen must show, found as text
        // starting with "Insert 50-" for the basic machine.
        for ((machine, minWager) in listOf("basic" to 50, "great" to 250, "ultra" to 1000, "master" to 4500)) {
            host.input("use cobblemonminigames:${machine}_gacha_machine")
            assertEquals("GachaScreen", host.client.screen!!.javaClass.simpleName)
            assertTrue(TestHost.drawn().any { it.startsWith("Insert $minWager-") }, TestHost.drawn().toString())
            host.input("key ESCAPE")
        }
    }

    @Test
    fun `a machine block drops itself once when broken, a pinball table takes a 2x2 block, breaks as one and is refused where a cell is taken`() {
        val level = player.level()
        level.drops.clear()
        // Use places and opens the machine; break then removes it, and the position it checks is
        // where the host put it.
        host.input("use cobblemonminigames:snake_machine")
        host.input("key ESCAPE")
        host.input("break")
        assertTrue(level.getBlockState(BlockPos(player.blockPosition().x, 64, -2)).isAir)
        host.input("use cobblemonminigames:seel_pinball")
        val root = BlockPos(player.blockPosition().x, 64, -2)
        // The cells are listed in PART order 0 to 3: root, north of root, above root, and
        // north-above.
        val cells = listOf(root, root.relative(Direction.NORTH), root.above(), root.relative(Direction.NORTH).above())
        cells.forEachIndexed { part, cell ->
            val state = level.getBlockState(cell)
            assertTrue(state.block is PinballBlock && state.getValue(PinballBlock.PART) == part, "$cell $state")
        }
        host.input("key ESCAPE")
        // Breaking a single cell must clear all four cells.
        host.input("break 0 1 -1")
        assertTrue(cells.all { level.getBlockState(it).isAir })
        // Exactly one snake_machine and one seel_pinball, each with count 1, shows the four-cell
        // table drops once, not once per cell.
        assertEquals(listOf(id("snake_machine"), id("seel_pinball")), level.drops.map { BuiltInRegistries.ITEM.getKey(it.item) })
        assertTrue(level.drops.all { it.count == 1 })

        // A far-off spot is used so the earlier blocks cannot be in the way; only the north-above
        // cell is occupied.
        val spot = BlockPos(1000, 64, -2)
        level.setBlock(spot.relative(Direction.NORTH).above(), BuiltInRegistries.BLOCK.get(id("arcade_block")).defaultBlockState(), 3)
        // A yaw of 180 faces north, so the table would reach north of the spot as before and run
        // into the arcade block.
        player.setYRot(180f)
        val held = ItemStack(BuiltInRegistries.ITEM.get(id("seel_pinball")))
        player.setItemInHand(InteractionHand.MAIN_HAND, held)
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND, BlockHitResult(Vec3(1000.5, 64.0, -1.5), Direction.UP, spot, false))
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
        // The refused placement must leave the spot empty and the held stack unconsumed.
        assertTrue(level.getBlockState(spot).isAir)
        assertEquals(1, held.count)
    }

    @Test
    fun `the coin case shows its coins, deposits all and withdraws a stack, updating from the server`() {
        clearInventory()
        host.input("give cobblemonminigames:arcade_coin_case")
        host.input("give cobblemonminigames:arcade_coin 100")
        host.input("useitem cobblemonminigames:arcade_coin_case")
        assertTrue(host.client.screen is CoinCaseScreen)
        // After giving 100 coins, 0 are stored and 100 are held.
        assertTrue(TestHost.drawn().containsAll(listOf("Stored", "Inventory", "Total", "100", "0")), TestHost.drawn().toString())
        clickText("Deposit All")
        assertEquals(100L, CoinEconomy.countStoredArcadeCoins(player))
        // After Deposit All this reads 100 stored, 0 held, 100 total.
        assertEquals(listOf("100", "0", "100"), TestHost.drawn().filter { it.all(Char::isDigit) })
        clickText("Withdraw Stack")
        assertEquals(64L, CoinEconomy.countPhysicalArcadeCoins(player))
        // Withdrawing a stack of 64 gives 36 stored, 64 held and an unchanged total of 100.
        assertEquals(listOf("36", "64", "100"), TestHost.drawn().filter { it.all(Char::isDigit) })
        host.input("key ESCAPE")
        clearInventory()
    }

    @Test
    fun `the coin case withdraws only into free room, deposits only what the case holds and ignores actions while closed`() {
        clearInventory()
        host.input("give cobblemonminigames:arcade_coin_case")
        // Stores enough that only part of the next deposit fits under MAX_COINS.
        host.input("/cobblemonminigames givecoins 999999990 Player")
        host.input("give cobblemonminigames:arcade_coin 100")
        host.input("useitem cobblemonminigames:arcade_coin_case")
        // Of the 100 coins sent, only 9 fit, so 91 stay in the inventory.
        send(CoinCaseActionPacket(CoinCaseAction.DEPOSIT.id, 100))
        assertEquals(CoinEconomy.MAX_COINS.toLong(), CoinEconomy.countStoredArcadeCoins(player))
        assertEquals(91L, CoinEconomy.countPhysicalArcadeCoins(player))

        // Slots 3 to 35 are filled with full stacks, so the only room left is on top of the coin
        // stacks in slots 1 and 2.
        for (slot in 3 until 36) player.inventory.setItem(slot, ItemStack(ModItems.ARCADE_BLOCK_ITEM.get(), 64))
        send(CoinCaseActionPacket(CoinCaseAction.WITHDRAW.id, 64))
        // Of the 64 asked for, only 37 fit (91 becomes 128), and the rest is neither dropped nor
        // lost into the world.
        assertEquals(128L, CoinEconomy.countPhysicalArcadeCoins(player)) // slots 1 and 2 filled up to 64 each
        assertTrue(player.droppedItems.isEmpty())

        // With the case screen closed, the deposit packet must be ignored and the 128 held coins
        // stay.
        host.input("key ESCAPE")
        send(CoinCaseActionPacket(CoinCaseAction.DEPOSIT.id, 128))
        assertEquals(128L, CoinEconomy.countPhysicalArcadeCoins(player))
        clearInventory()
    }

    @Test
    fun `a crafting toggle set false drops only its recipes at server start`() {
        val manager = host.server.recipeManager
        // The full recipe list is captured first so the finally block can restore it even if an
        // assertion fails.
        val all = manager.recipes.toList()
        val dropped = listOf(id("snake_machine"), id("arcade_coin"), id("arcade_coin_from_pouch"))
        try {
            withConfig({ it.replace("snakeMachineCrafting: true", "snakeMachineCrafting: false").replace("arcadeCoinCrafting: true", "arcadeCoinCrafting: false") }) {
                // SERVER_STARTED is fired by hand, because the toggles are applied at server
                // start.
                LifecycleEvent.SERVER_STARTED.invoker().stateChanged(host.server)
                val left = manager.recipes.map { it.id() }
                // Subtracting the dropped ids must leave the rest in their original order.
                assertEquals(all.map { it.id() } - dropped, left)
                // The size check fails if any of the three dropped ids was missing from the
                // original list.
                assertEquals(all.size - dropped.size, left.size)
            }
        } finally {
            manager.replaceRecipes(all)
        }
    }

    @Test
    fun `the arcade_items tab lists every block, the coin and the coin case`() {
        val tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("arcade_items"))!!
        val listed = tab.displayItems.map { BuiltInRegistries.ITEM.getKey(it.item) }.toSet()
        val blocks = BuiltInRegistries.BLOCK.keySet().filter { it.namespace == "cobblemonminigames" }
        // Pins the mod's block count at 18, plus the coin and the coin case as the two non-block
        // items.
        assertEquals(20, blocks.size + 2)
        // Every mod block, the coin and the coin case must be listed, and nothing more.
        assertEquals((blocks + id("arcade_coin") + id("arcade_coin_case")).toSet(), listed)
        assertEquals("Cobblemon Minigames", tab.displayName.string)
    }

    @Test
    fun `server sounds play at the client volume and channel and a reward notification shows a card`() {
        // The file's text is saved so the finally block can put it back and reload.
        val file = modDir.resolve("client.yml")
        val original = Files.readString(file)
        try {
            Files.writeString(file, "volume: 0.5\nchannel: record\n")
            ClientConfig.reload()
            ArcadeSounds.play(player, ModSounds.SNAKE_BERRY.get(), 0.6f, 1f)
            host.runTasks()
            val played = host.client.soundManager.played.last()
            assertEquals(id("snake_berry"), played.id())
            // The played volume is the requested 0.6 times the configured 0.5, so 0.3.
            assertEquals(0.3f, played.volume(), 1e-5f)
            // The channel value record selects SoundSource.RECORDS.
            assertEquals(SoundSource.RECORDS, played.source())
        } finally {
            Files.writeString(file, original)
            ClientConfig.reload()
        }

        // A game screen is opened first, so the card is checked on top of a game, and the name is
        // absent before the packet.
        host.input("/cobblemonminigames snake")
        assertFalse("Coin Case" in TestHost.drawn())
        // The notification is sent from the server straight to this player, carrying the coin case
        // stack whose name the card shows.
        NetworkManager.sendToPlayer(player, ArcadeRewardNotificationPacket(ItemStack(ModItems.ARCADE_COIN_CASE.get())))
        host.runTasks()
        assertTrue("Coin Case" in TestHost.drawn(), TestHost.drawn().toString())
        host.input("key ESCAPE")
    }
}
