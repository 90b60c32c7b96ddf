/*
 * Runs a one-pass screenshot tour from the client tick, and only once init has been called with
 * the system property present. After a world warm-up, each entry in shots takes two phases. First
 * its command runs on the integrated server to open a screen. Then, after a settle delay, the
 * current frame is saved as a PNG and the screen is closed. Progress lives in the private counters
 * and flags, which only tick changes, and waitUntil gates both phases. Once the list is used up,
 * the client is stopped.
 */
package com.talvario.cobblemonminigames.client.dev

import com.talvario.cobblemonminigames.MiniGamesArcade
import dev.architectury.event.events.client.ClientTickEvent
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.lwjgl.glfw.GLFW

/**
 * Automated screen-capture tour.
 * Only active when the client is launched with `-Dcobblemonminigames.screenshots`.
 * Opens the home menu, the shop and each minigame through their commands, saving one
 * PNG per screen, then stops the client.
 */
@OnlyIn(Dist.CLIENT)
object ScreenCaptureRoutine {

    /**
     * Read once when the object initialises; only the property's presence matters, not its value.
     */
    val active: Boolean = System.getProperty("cobblemonminigames.screenshots") != null

    /** Chroma-key colour (opaque magenta). */
    const val CHROMA_KEY: Int = 0xFFFF00FF.toInt()

    /**
     * All three delays are counted in client ticks against ticksInWorld; the warm-up applies once,
     * since ticksInWorld is never reset.
     */
    private const val WORLD_WARMUP_TICKS = 100
    private const val SCREEN_SETTLE_TICKS = 50
    private const val BETWEEN_SCREENS_TICKS = 10

    /**
     * Each pair is a file-name suffix and the command text. List order is capture order, and the
     * suffix becomes cmg_<name>.png in the game directory.
     */
    private val shots: List<Pair<String, String>> = listOf(
        "home" to "cobblemonminigames home",
        "shop" to "cobblemonminigames shop",
        "roulette" to "cobblemonminigames roulette",
        "slotmachine" to "cobblemonminigames slotmachine",
        "blockstacker" to "cobblemonminigames blockstacker",
        "snake" to "cobblemonminigames snake",
        "flappybird" to "cobblemonminigames flappybird",
        "derby" to "cobblemonminigames derby",
        "voltorbflip" to "cobblemonminigames voltorbflip",
        "blackjack" to "cobblemonminigames blackjack",
        "gacha_basic" to "cobblemonminigames gacha basic",
        "gacha_great" to "cobblemonminigames gacha great",
        "gacha_ultra" to "cobblemonminigames gacha ultra",
        "gacha_master" to "cobblemonminigames gacha master",
        "pinball_meowth" to "cobblemonminigames pinballmeowth",
        "pinball_diglett" to "cobblemonminigames pinballdiglett",
        "pinball_seel" to "cobblemonminigames pinballseel",
        "pinball_gengar" to "cobblemonminigames pinballgengar",
    )

    /**
     * Counts only ticks on which both a player and an integrated server exist.
     */
    private var ticksInWorld = 0
    private var index = 0
    /**
     * Absolute ticksInWorld value before which tick does nothing. For example, opening at tick 100
     * sets 150, and the capture at 150 sets 160 for the next entry.
     */
    private var waitUntil = 0
    /**
     * True between issuing an entry's command and capturing its screen, so each entry spends one
     * tick opening and a later tick capturing.
     */
    private var opened = false

    fun init() {
        if (!active) return
        MiniGamesArcade.LOGGER.info("Screen capture tour enabled")
        ClientTickEvent.CLIENT_POST.register { minecraft -> tick(minecraft) }
    }

    private fun tick(minecraft: Minecraft) {
        // These returns come before the counter increments, so time without a world does not
        // count; without an integrated server the tour never advances.
        val player = minecraft.player ?: return
        val server = minecraft.singleplayerServer ?: return

        // Keep toasts out of the captured screens.
        minecraft.toasts.clear()

        ticksInWorld++
        if (ticksInWorld < WORLD_WARMUP_TICKS || ticksInWorld < waitUntil) return
        // Reached only after the last capture's between-screens gap has elapsed.
        if (index >= shots.size) {
            MiniGamesArcade.LOGGER.info("Screen capture tour finished: ${shots.size} screenshots")
            minecraft.stop()
            return
        }

        val (name, command) = shots[index]
        if (!opened) {
            // Park the cursor at the top-left while the screen settles, so the frames rendered
            // before the capture show no hover tooltip.
            GLFW.glfwSetCursorPos(minecraft.window.window, 0.0, 0.0)
            // The UUID is taken on the client thread, and the player is looked up again inside
            // server.execute, which runs on the server thread; if no player matches, the command
            // is skipped.
            val uuid = player.uuid
            server.execute {
                val target = server.playerList.getPlayer(uuid) ?: return@execute
                // Runs with permission level 4, so the player's own permission level does not
                // matter.
                server.commands.performPrefixedCommand(
                    target.createCommandSourceStack().withPermission(4),
                    command
                )
            }
            opened = true
            // The command opens the screen later and asynchronously, so the capture waits for it
            // to settle.
            waitUntil = ticksInWorld + SCREEN_SETTLE_TICKS
        } else {
            // Captures the main render target, which holds the last rendered frame; the callback
            // only logs the result message.
            Screenshot.grab(minecraft.gameDirectory, "cmg_$name.png", minecraft.mainRenderTarget) { message ->
                MiniGamesArcade.LOGGER.info("Captured $name: ${message.string}")
            }
            // The screen is closed before index advances, so the next command starts with no
            // screen open.
            minecraft.setScreen(null)
            opened = false
            index++
            waitUntil = ticksInWorld + BETWEEN_SCREENS_TICKS
        }
    }
}
