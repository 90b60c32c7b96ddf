package host

import java.nio.file.Files
import net.minecraft.commands.CommandSourceStack
import java.nio.file.Path

/** The one started host all tests share, as the mod can be loaded once per JVM; its config folder is a new temp folder. */
object TestHost {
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
