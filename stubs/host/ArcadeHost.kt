// Stand-in for the host (NeoForge starting single-player Minecraft): starts the mod, joins one player, reads input.
package host

import com.talvario.cobblemonminigames.neoforge.MiniGamesArcadeNeoForge
import dev.architectury.event.events.client.ClientTickEvent
import dev.architectury.event.events.common.CommandRegistrationEvent
import dev.architectury.event.events.common.LifecycleEvent
import dev.architectury.event.events.common.PlayerEvent
import dev.architectury.event.events.common.TickEvent
import net.minecraft.client.Minecraft
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.Commands
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
import org.lwjgl.glfw.GLFW

/** One single-player game: the integrated server, its one player and the client, driven by input lines. */
class ArcadeHost {
    val client = Minecraft()
    lateinit var server: MinecraftServer
    lateinit var player: ServerPlayer
    private var mouseX = 0
    private var mouseY = 0
    private var placed = 0
    private var lastPlaced: BlockPos? = null

    /** Loads the mod as NeoForge would, starts the integrated server and joins the player. */
    fun start(): ArcadeHost {
        val modBus = IEventBus()
        MiniGamesArcadeNeoForge(modBus)
        modBus.post(FMLClientSetupEvent())
        server = MinecraftServer()
        CommandRegistrationEvent.EVENT.invoker()
            .register(server.commands.dispatcher, object : CommandBuildContext {}, Commands.CommandSelection.INTEGRATED)
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(server)
        player = ServerPlayer(server, "Player")
        server.playerList.addPlayer(player)
        client.player = player
        client.level = player.level()
        runTasks()
        return this
    }

    /** Runs what the server and client have queued, as both threads would before the next frame. */
    fun runTasks() = repeat(8) {
        server.runAllTasks()
        client.runAllTasks()
    }

    fun tick(count: Int = 1) = repeat(count) {
        server.tick()
        TickEvent.SERVER_POST.invoker().tick(server)
        server.runAllTasks()
        client.screen?.tick()
        ClientTickEvent.CLIENT_POST.invoker().tick(client)
        runTasks()
    }

    fun quit() {
        PlayerEvent.PLAYER_QUIT.invoker().quit(player)
        server.playerList.remove(player)
    }

    /** Handles one input line as README.md lists them and prints what the host has to say itself. */
    fun input(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val count = words.getOrNull(2)?.toIntOrNull() ?: 1
        when (words[0]) {
            "" -> return
            "tick" -> tick(words.getOrNull(1)?.toIntOrNull() ?: 1)
            "click" -> {
                mouseX = words[1].toInt()
                mouseY = words[2].toInt()
                // The game draws a frame before every click lands, so screens that lay out while drawing are ready.
                client.renderFrame(mouseX, mouseY, 0f)
                // Always button 0, the left button, and no release follows.
                client.screen?.mouseClicked(mouseX.toDouble(), mouseY.toDouble(), 0)
            }
            "key" -> client.screen?.keyPressed(keyCode(words[1]), 0, 0)
            "keyup" -> client.screen?.keyReleased(keyCode(words[1]), 0, 0)
            "give" -> {
                val item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[1]))
                if (item == Items.AIR) println("[host] no item ${words[1]}")
                else if (!player.inventory.add(ItemStack(item, count))) println("[host] inventory full")
            }
            "use" -> useBlock(words[1])
            "useitem" -> useItem(words[1])
            "break" -> {
                val (dx, dy, dz) = (1..3).map { words.getOrNull(it)?.toIntOrNull() ?: 0 }
                val pos = lastPlaced?.offset(dx, dy, dz) ?: return println("[host] no block placed yet")
                println("[host] break ${player.level().getBlockState(pos)}")
                player.gameMode.destroyBlock(pos)
            }
            "screen" -> {
                val screen = client.screen ?: return println("[screen] none")
                println("[screen] ${screen.javaClass.simpleName}")
                client.renderFrame(mouseX, mouseY, 0f).strings.forEach { println("  ${it.x},${it.y} ${it.text}") }
            }
            "inv" -> (0 until player.inventory.containerSize).forEach { slot ->
                val stack = player.inventory.getItem(slot)
                if (!stack.isEmpty) println("[inv] $slot: ${stack.count} ${BuiltInRegistries.ITEM.getKey(stack.item)}")
            }
            else -> if (line.trim().startsWith("/")) {
                // Typing a command opens the chat, which closes the open screen first.
                client.setScreen(null)
                runTasks()
                server.commands.performPrefixedCommand(player.createCommandSourceStack(), line.trim())
            } else {
                println("[host] unknown input: $line")
            }
        }
        runTasks()
    }

    /**
     * Maps a name to its GLFW_KEY_ field, so "enter" gives GLFW_KEY_ENTER; an unknown name throws.
     */
    private fun keyCode(name: String): Int = GLFW::class.java.getField("GLFW_KEY_${name.uppercase()}").getInt(null)

    /** Places the block on a fresh spot before the player with its item, as the game does, then right-clicks it. */
    private fun useBlock(id: String) {
        val item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))
        // Each placement teleports the player 4 blocks further along x, e.g. the third to x 8.5
        // with the block at 8, 64, -2.
        player.setPos(placed * 4 + 0.5, 64.0, 0.5)
        player.yRot = 180f
        val pos = BlockPos(placed++ * 4, 64, -2)
        lastPlaced = pos
        val hit = BlockHitResult(Vec3(pos.x + 0.5, 64.5, pos.z + 1.0), Direction.SOUTH, pos, false)
        val held = player.getItemInHand(InteractionHand.MAIN_HAND)
        val stack = ItemStack(item)
        player.setItemInHand(InteractionHand.MAIN_HAND, stack)
        // The placing stack is new, so the inventory loses nothing, unlike a real placement.
        println("[host] place $id: ${player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND, hit)}")
        player.setItemInHand(InteractionHand.MAIN_HAND, held)
        player.gameMode.useItemOn(player, player.level(), held, InteractionHand.MAIN_HAND, hit)
    }

    /** Selects the first stack of that item in the inventory and right-clicks with it. */
    private fun useItem(id: String) {
        val inventory = player.inventory
        val slot = (0 until 36).firstOrNull { BuiltInRegistries.ITEM.getKey(inventory.getItem(it).item).toString() == id }
            ?: return println("[host] no $id in the inventory")
        inventory.selected = slot
        player.gameMode.useItem(player, player.level(), inventory.getItem(slot), InteractionHand.MAIN_HAND)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val host = ArcadeHost().start()
            println("[host] ${host.player.name.string} joined; type commands, or tick/click/key/keyup/give/use/useitem/break/screen/inv")
            while (host.client.running) {
                val line = readLine() ?: break
                host.input(line)
            }
            host.quit()
        }
    }
}
