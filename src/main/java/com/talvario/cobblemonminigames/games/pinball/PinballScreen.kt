/*
 * Draws a pinball table from server state packets and sends the player's start, flipper and quit
 * actions back to the server. Each packet passed to applyState replaces the shown state and
 * restarts a 50 ms interpolation of the ball from its previous position. Key presses and releases
 * keep a set of held flipper keys, and updateInput turns that set into a bitmask that is sent only
 * when it changes. Every action packet carries the session token. Removing the screen sends one
 * QUIT.
 */
package com.talvario.cobblemonminigames.games.pinball

import com.talvario.cobblemonminigames.client.ui.drawArcadeBackdrop
import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.mojang.blaze3d.systems.RenderSystem
import dev.architectury.networking.NetworkManager
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.lwjgl.glfw.GLFW

// Game states: 0 = idle, 1 = playing, 2 = game over.
// Actions sent to the server: 0 = start, 1 = input, 2 = close.
@OnlyIn(Dist.CLIENT)
class PinballScreen(
    data: PinballStatePacket,
) : Screen(Component.translatable("text.cobblemonminigames.pinball.title")) {
    /**
     * Replaced by each applyState call, and every draw reads the latest packet.
     */
    private var data = data
    private val spec = GameScreenSpec("pinball", 352, 258)
    private val viewport = spec.createViewport()
    /**
     * Echoed in every action packet so the server can tie actions to this screen.
     */
    val token = data.token
    /**
     * Flipper bitmask last sent to the server: 1 is the left flipper and 2 is the right flipper.
     */
    private var input = 0
    /**
     * Guards removed() so that QUIT is sent at most once.
     */
    private var closed = false
    /**
     * Ball position from the packet before the current one, used as the start point of the
     * interpolation.
     */
    private var previousX = data.x
    private var previousY = data.y
    /**
     * Arrival time of the current packet in nanoseconds, used to compute the interpolation
     * fraction.
     */
    private var received = System.nanoTime()
    private val table = PinballTable.entries[data.table]
    /**
     * Key codes currently down that are bound to a flipper.
     */
    private val held = mutableSetOf<Int>()

    override fun init() = spec.updateViewport(viewport, width, height)

    /**
     * The old packet's position must be saved before data is overwritten, otherwise the
     * interpolation would start and end at the same point.
     */
    fun applyState(packet: PinballStatePacket) {
        previousX = data.x
        previousY = data.y
        received = System.nanoTime()
        data = packet
    }

    private fun send(action: Int) = NetworkManager.sendToServer(
        PinballActionPacket(token, action, input),
    )

    override fun isPauseScreen() = false

    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) = Unit

    override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        g.drawArcadeBackdrop()
        // Recomputed every frame as well as in init, so the layout follows any change in window
        // size.
        spec.updateViewport(viewport, width, height)
        viewport.begin(g)
        RenderSystem.enableBlend()
        g.blit(
            spec.texture("window_" + table.id),
            0,
            0,
            0f,
            0f,
            352,
            258,
            352,
            258,
        )
        RenderSystem.disableBlend()
        centeredText(g, "table." + table.id, 176, 18)
        ArcadeTheme.drawCloseButton(g, 328, 8, 16)
        drawBoard(g)
        coinText(g, "coins", 214, 49, data.coins)
        coinText(g, "cost", 214, 63, data.cost)
        text(g, "score", 214, 85, data.score)
        coinText(g, "prize", 214, 99, data.winnings)
        // Rounds up to whole units of 60, so a remaining value of 61 shows as 0:02 and 7200 shows
        // as 2:00.
        val seconds = (data.remaining + 59) / 60
        text(g, "time", 214, 121, "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}")
        g.drawWordWrap(
            font,
            Component.translatable("text.cobblemonminigames.pinball.goal." + table.id),
            212,
            156,
            120,
            TEXT_COLOR,
        )
        g.drawWordWrap(
            font,
            Component.translatable("text.cobblemonminigames.pinball.controls"),
            20,
            223,
            312,
            TEXT_COLOR,
        )
        // The idle and game-over states both show the dialog over the board.
        if (data.state != 1) drawDialog(g)
        viewport.end(g)
    }

    private fun drawBoard(g: GuiGraphics) {
        // Gengar's table switches to the crumbled art from phase 2 on. Every other case picks the
        // open or closed board from the entering flag.
        val board = when {
            table == PinballTable.GENGAR && data.phase >= 2 -> "gengar_crumbled"
            else -> table.id + "_" + if (data.entering) "open" else "closed"
        }
        // The scissor clips sprites to the board, and the translation makes all sprite coordinates
        // relative to the board's corner.
        viewport.enableScissor(g, BOARD_X, BOARD_Y, BOARD_X + BOARD_WIDTH, BOARD_Y + BOARD_HEIGHT)
        g.pose().pushPose()
        g.pose().translate(BOARD_X.toFloat(), BOARD_Y.toFloat(), 0f)
        RenderSystem.enableBlend()
        g.blit(spec.texture(board), 0, 0, 0f, 0f, BOARD_WIDTH, BOARD_HEIGHT, 256, 256)
        data.sprites.forEach { sprite(g, it) }
        flipper(g, 67, data.left, false)
        flipper(g, 93, data.right, true)
        if (data.state == 1) {
            // Fraction of 50 ms that has passed since the packet arrived. It is clamped to 1, so a
            // late packet leaves the ball resting at the newest position.
            val t = ((System.nanoTime() - received) / 50_000_000.0).coerceIn(0.0, 1.0)
            // Positions carry 8 fractional bits (see shr 8 below). A combined jump of more than
            // 8192 units, which is 32 pixels, is drawn at once instead of sliding.
            val teleport = kotlin.math.abs(data.x - previousX) + kotlin.math.abs(data.y - previousY) > 8192
            val bx = if (teleport) data.x else (previousX + (data.x - previousX) * t).toInt()
            val by = if (teleport) data.y else (previousY + (data.y - previousY) * t).toInt()
            // The 16-pixel ball is centred on its position. The sheet is 128 tall with 8 frames,
            // and the frame advances every 4 values of data.frame.
            g.blit(
                spec.texture("ball_pokeball"),
                (bx shr 8) - 8,
                (by shr 8) - 8,
                0f,
                ((data.frame / 4) % 8 * 16).toFloat(),
                16,
                16,
                16,
                128,
            )
        }
        g.pose().popPose()
        g.disableScissor()
        RenderSystem.disableBlend()
    }

    private fun drawDialog(g: GuiGraphics) {
        // ARGB 0x80000000 gives a half-transparent black overlay on the board.
        g.fill(BOARD_X, BOARD_Y, BOARD_X + BOARD_WIDTH, BOARD_Y + BOARD_HEIGHT, -0x80000000.toInt())
        // Switches between the two dialog frames every DIALOG_FRAME_MS.
        val frame = ((System.currentTimeMillis() / DIALOG_FRAME_MS) % 2).toInt()
        // Centres the dialog horizontally on the board: 16 + (176 - 64) / 2 = 72.
        val x = BOARD_X + (BOARD_WIDTH - DIALOG_SIZE) / 2
        val y = 108
        RenderSystem.enableBlend()
        g.blit(
            spec.texture(
                when (data.state) {
                    2 -> "game_over"
                    else -> "start"
                },
            ),
            x,
            y,
            0f,
            (frame * DIALOG_FRAME_HEIGHT).toFloat(),
            DIALOG_SIZE,
            DIALOG_FRAME_HEIGHT,
            64,
            64,
        )
        RenderSystem.disableBlend()
        val below = y + DIALOG_FRAME_HEIGHT + 6
        // The win line appears only at game over, and the no-coins line only while idle.
        if (data.state == 2 && data.won) {
            centeredText(g, "win", BOARD_X + BOARD_WIDTH / 2, below)
        }
        if (data.state == 0 && data.noCoins) {
            centeredText(g, "no_coins", BOARD_X + BOARD_WIDTH / 2, below, -4898511)
        }
    }

    private fun text(g: GuiGraphics, key: String, x: Int, y: Int, vararg args: Any) {
        g.drawString(
            font,
            Component.translatable("text.cobblemonminigames.pinball.$key", *args),
            x,
            y,
            TEXT_COLOR,
            false,
        )
    }

    private fun coinText(g: GuiGraphics, key: String, x: Int, y: Int, amount: Any) {
        val label = Component.translatable("text.cobblemonminigames.pinball.$key", amount)
        g.drawString(font, label, x, y, TEXT_COLOR, false)
        // The currency icon sits 2 pixels after the label and 2 pixels higher.
        ArcadeTheme.drawCurrencyIcon(g, x + font.width(label) + 2, y - 2, ArcadeTheme.CurrencyIconSize.MINI)
    }

    private fun requestStart() {
        if (data.state == 0) {
            send(PinballController.START)
        }
    }

    private fun centeredText(
        g: GuiGraphics,
        key: String,
        centerX: Int,
        y: Int,
        color: Int = TEXT_COLOR,
    ) {
        val label = Component.translatable("text.cobblemonminigames.pinball.$key")
        g.drawString(font, label, centerX - font.width(label) / 2, y, color, false)
    }

    /**
     * Frame is (value shr 8) / 6, clamped to 0..2. For example, 3072 gives 12 / 6 = 2. Each frame
     * is 32 tall in a 96-tall sheet.
     */
    private fun flipper(g: GuiGraphics, x: Int, value: Int, flip: Boolean) {
        val frame = ((value shr 8) / 6).coerceIn(0, 2)
        drawSprite(g, "flipper", x, 122, 32, 32, 96, frame, flip)
    }

    /**
     * The kind picks the texture, frame size and sheet height. An unknown kind draws nothing.
     */
    private fun sprite(g: GuiGraphics, s: PinballSimulation.Sprite) {
        when (s.kind) {
            0 -> drawSprite(g, "meowth_animation", s.x, s.y, 32, 32, 160, s.frame, s.flip)
            1 -> drawSprite(g, "meowth_jewel_animation", s.x, s.y, 16, 16, 128, s.frame, s.flip)
            2 -> drawSprite(g, "diglett", s.x, s.y, 16, 16, 16, 0, false)
            3 -> drawSprite(g, "diglett_hidden", s.x, s.y, 16, 16, 16, 0, false)
            4 -> drawSprite(g, "dugtrio_animation", s.x, s.y, 32, 32, 416, s.frame, false)
            5 -> drawSprite(g, "seel_animation", s.x, s.y, 32, 32, 480, s.frame, s.flip)
            6 -> drawSprite(g, "gastly_animation", s.x, s.y, 32, 32, 96, s.frame, false)
            7 -> drawSprite(g, "haunter_animation", s.x, s.y, 64, 64, 384, s.frame, false)
            8 -> drawSprite(g, "gengar_animation", s.x, s.y, 64, 64, 512, s.frame, false)
        }
    }

    /**
     * x and y are the sprite's centre. The frame picks the vertical offset frame * h, and flipping
     * uses a separate texture rather than mirroring.
     */
    private fun drawSprite(
        g: GuiGraphics,
        name: String,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        textureH: Int,
        frame: Int,
        flip: Boolean,
    ) {
        val textureName = if (flip) "${name}_flipped" else name
        g.blit(spec.texture(textureName), x - w / 2, y - h / 2, 0f, (frame * h).toFloat(), w, h, w, textureH)
    }

    private fun matches(action: String, key: Int) = KeybindsConfig.matches("pinball", action, key)

    /**
     * ORs 1 if the key is bound to left_flipper and 2 if it is bound to right_flipper, so a key
     * bound to both gives 3 and an unbound key gives 0.
     */
    private fun bit(key: Int) = listOf("left_flipper" to 1, "right_flipper" to 2)
        .fold(0) { bits, (action, value) -> if (matches(action, key)) bits or value else bits }

    /**
     * The mask is rebuilt from every held key, so releasing one of two keys bound to the same
     * flipper keeps that flipper up.
     */
    private fun updateInput() {
        val next = held.fold(0) { bits, key -> bits or bit(key) }
        if (next != input) {
            input = next
            send(PinballController.INPUT)
        }
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Escape always closes the screen, whatever the keybinds are.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || matches("quit", keyCode)) {
            onClose()
            return true
        }
        if (matches("start", keyCode)) {
            requestStart()
            return true
        }
        if (bit(keyCode) != 0) {
            held += keyCode
            updateInput()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun keyReleased(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (bit(keyCode) != 0) {
            held -= keyCode
            updateInput()
            return true
        }
        return super.keyReleased(keyCode, scanCode, modifiers)
    }

    /**
     * Releases all held flipper keys while the game window is not focused.
     */
    override fun tick() {
        // Key releases can be missed while the window is unfocused, which would leave a flipper
        // held. Clearing the set sends a zero mask once.
        if (!minecraft!!.isWindowActive && held.isNotEmpty()) {
            held.clear()
            updateInput()
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            // Converts screen pixels into the 352x258 logical layout. The hit box 328..343 by
            // 8..23 covers the 16-pixel close button drawn at (328, 8).
            val x = viewport.toLogicalX(mouseX.toInt())
            val y = viewport.toLogicalY(mouseY.toInt())
            if (x in 328..343 && y in 8..23) {
                onClose()
                return true
            }
            // A click anywhere on the board starts a game, but only while idle.
            if (data.state == 0 &&
                x in BOARD_X until BOARD_X + BOARD_WIDTH &&
                y in BOARD_Y until BOARD_Y + BOARD_HEIGHT
            ) {
                requestStart()
                return true
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * The closed flag makes QUIT go out once, even if removed() runs again.
     */
    override fun removed() {
        if (!closed) {
            closed = true
            send(PinballController.QUIT)
        }
        super.removed()
    }

    /**
     * All positions and sizes here are logical pixels in the 352x258 window.
     */
    private companion object {
        const val BOARD_X = 16
        const val BOARD_Y = 44
        const val BOARD_WIDTH = 176
        const val BOARD_HEIGHT = 160
        const val DIALOG_SIZE = 64
        const val DIALOG_FRAME_HEIGHT = 32
        const val DIALOG_FRAME_MS = 166L
        const val TEXT_COLOR = -462632
    }

}
