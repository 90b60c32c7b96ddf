package host

import java.nio.file.Files
import java.nio.file.Path
import com.talvario.cobblemonminigames.arcade.core.Session
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.registry.ModItems
import net.minecraft.commands.CommandSourceStack
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

/** The one started host all tests share, as the mod can be loaded once per JVM; its config folder is a new temp folder. */
object TestHost {
    /**
     * Set when TestHost loads, so the property is in place before the lazy host first starts.
     */
    val configDir: Path = Files.createTempDirectory("arcade-config").also { System.setProperty("host.configDir", it.toString()) }
    val host: ArcadeHost by lazy { ArcadeHost().start() }

    /** The strings the open screen draws on one frame. */
    fun drawn(): List<String> = host.client.renderFrame(0, 0, 0f).strings.map { it.text }

    /** A command typed at the server console, which leaves the player's screen open. */
    fun console(command: String) {
        host.server.commands.performPrefixedCommand(CommandSourceStack(null, host.server, 4), command)
        host.runTasks()
    }

    fun lastChat(): String = host.player.chatLog.last().string
}

/** Empties the player's inventory and gives a coin case holding [amount] coins. */
fun setCoins(amount: Long, player: ServerPlayer = TestHost.host.player) {
    // Clearing every slot means the count sees only what is given here, whatever earlier tests
    // left.
    for (slot in 0 until player.inventory.containerSize) player.inventory.setItem(slot, ItemStack.EMPTY)
    player.inventory.setItem(0, ItemStack(ModItems.ARCADE_COIN_CASE.get()))
    CoinEconomy.giveArcadeCoins(player, amount)
}

/** Closes the open screen, resets [game] and leaves the player [amount] coins. */
fun fresh(game: Session, amount: Long) {
    TestHost.host.client.setScreen(null)
    // Runs what closing the screen queued before the reset, so nothing queued lands on the reset
    // session.
    TestHost.host.runTasks()
    game.reset()
    setCoins(amount)
}

fun coins(player: ServerPlayer = TestHost.host.player) = CoinEconomy.countArcadeCoins(player)

/** Clicks the open screen where it drew [text]. */
fun clickText(text: String) {
    // first throws NoSuchElementException if no string drawn this frame equals text.
    val drawn = TestHost.host.client.renderFrame(0, 0, 0f).strings.first { it.text == text }
    TestHost.host.input("click ${drawn.x + 2} ${drawn.y + 2}")
}

/** The player's session of the game whose [controller] keeps its type in SESSION_TYPE. */
@Suppress("UNCHECKED_CAST")
fun <S : Session> session(controller: Class<*>): S {
    // getDeclaredField finds only a field declared on controller itself, and get(null) needs it to
    // be static.
    val type = controller.getDeclaredField("SESSION_TYPE").apply { isAccessible = true }
    return SessionManager.getOrCreate(TestHost.host.player.uuid, type.get(null) as SessionType<S>)
}

/** Runs [block] with config.yml rewritten by [edit]; see the other withConfig. */
fun withConfig(edit: (String) -> String, block: () -> Unit) = withConfig(mapOf("config.yml" to edit), block)

/**
 * Runs [block] with files of the mod's config folder rewritten by [edits] and reloaded from the console, which leaves
 * the open screen open; then puts the files back and reloads them.
 */
fun withConfig(edits: Map<String, (String) -> String>, block: () -> Unit) {
    val dir = TestHost.configDir.resolve("cobblemonminigames")
    val originals = edits.mapValues { (file, _) -> Files.readString(dir.resolve(file)) }
    try {
        // An edit that changes nothing fails the check, so an edit that no longer matches the file
        // cannot silently test the unedited config.
        edits.forEach { (file, edit) -> Files.writeString(dir.resolve(file), edit(originals.getValue(file)).also { check(it != originals[file]) }) }
        TestHost.console("cobblemonminigames reload")
        block()
    } finally {
        originals.forEach { (file, text) -> Files.writeString(dir.resolve(file), text) }
        TestHost.console("cobblemonminigames reload")
    }
}
