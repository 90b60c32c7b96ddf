/*
 * Client-side screen for a grid snake minigame that mirrors state pushed by the server and sends
 * player input back as action packets. applyState copies each SnakeStatePacket into fields, render
 * draws purely from those fields inside a scaled viewport, and keyPressed turns bound keys into
 * start, turn or quit actions. A requested turn is held locally in desiredDirection, and tick()
 * resends it every few ticks until the server reports it as current or pending. Closing the screen
 * sends a quit action unless the close was triggered by a "QUIT" message from the server.
 */
package com.talvario.cobblemonminigames.games.snake

import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeNotificationManager
import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.snake.network.SnakeActionPacket
import com.talvario.cobblemonminigames.games.snake.network.SnakeStatePacket
import dev.architectury.networking.NetworkManager
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.lwjgl.glfw.GLFW

/**
 * Screen fields are overwritten by each applyState call; the defaults below only describe the
 * board before the first packet arrives, with index 0 of the snake lists being the head.
 */
@OnlyIn(Dist.CLIENT)
class SnakeScreen : Screen(Component.translatable("text.cobblemonminigames.snake.title")) {
    private var coins: Long = 0
    private var cost = 1
    private var score = 0
    private var payout = 0
    private var running = false
    private var gameOver = false
    private var direction = 0
    private var serverPendingDirection = 0
    /**
     * Sub-cell step toward the next cell; drawSnake multiplies it by 2 pixels along each segment's
     * direction.
     */
    private var moveProgress = 0
    private var berryX = 0
    private var berryY = 0
    private var berryVariant = 0
    private var snakeX = listOf(4, 4, 4)
    private var snakeY = listOf(3, 2, 1)
    private var segmentDirections = listOf(0, 0, 0)
    private var bodyVariants = listOf(3, 0, 1)
    private var serverTick = 0
    /**
     * drawBerry checks this for "START"; "QUIT" arriving here in a packet closes the screen
     * instead.
     */
    private var message = "READY"
    /**
     * Client tick counter that drives banner animation, the turn resend timer, the game-over lock
     * and the no-coins timeout.
     */
    private var localTick = 0
    private val viewport = SCREEN_SPEC.createViewport()
    /**
     * Starting one full timeout in the past makes the dialog count as expired at tick 0, since 0 -
     * (-80) = 80 meets NO_COINS_VISIBLE_TICKS.
     */
    private var noCoinsShownTick = -NO_COINS_VISIBLE_TICKS
    private var noCoinsDismissed = false
    private var lastSentDirection = direction
    private var desiredDirection = direction
    /**
     * A negative value means no turn has been sent yet, which applyState uses to adopt the server
     * direction; starting at -3 also lets a first send at tick 0 pass the throttle (0 - (-3) = 3).
     */
    private var lastDirectionSentTick = -DIRECTION_RESEND_TICKS
    /**
     * While gameOver is set and localTick is below this, attemptStart ignores the start key.
     */
    private var gameOverLockUntilTick = -1
    /**
     * Set before a server-requested close so removed() does not answer with another quit action.
     */
    private var closingFromServer = false
    private var bgm: SimpleSoundInstance? = null
    private var bgmTrack: ResourceLocation? = null
    /**
     * Built on first display, so the dialog lines use the cost known at that moment; the dismiss
     * callback hides it until showNoCoins runs again.
     */
    private val noCoinsDialog by lazy {
        ArcadeDialog(
            120,
            80,
            160,
            88,
            null,
            emptyList(),
            { noCoinsDismissed = true },
            noCoinsDialogLines(NO_COINS_TEXT_KEYS, cost)
        )
    }

    fun applyState(packet: SnakeStatePacket) {
        if (packet.message == "QUIT") {
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }

        // Kept so the lock below starts only on the transition into game over, not on every later
        // game-over packet.
        val previousGameOver = gameOver
        coins = packet.coins
        cost = packet.cost
        score = packet.score
        payout = packet.payout
        running = packet.running
        gameOver = packet.gameOver
        direction = packet.direction
        serverPendingDirection = packet.pendingDirection
        // Adopt the server direction when the game is idle or over, before this screen has sent
        // any turn (a resumed game), or once the server has caught up with the requested turn;
        // otherwise keep the local request so tick() can keep resending it.
        if (!running || gameOver || direction == desiredDirection || lastDirectionSentTick < 0) {
            desiredDirection = direction
            lastSentDirection = direction
        }
        moveProgress = packet.moveProgress
        berryX = packet.berryX
        berryY = packet.berryY
        berryVariant = packet.berryVariant
        snakeX = packet.snakeX
        snakeY = packet.snakeY
        segmentDirections = packet.segmentDirections
        bodyVariants = packet.bodyVariants
        serverTick = packet.tickCounter
        message = packet.message
        // A game-over packet arriving at localTick 200 blocks restarting until tick 280.
        if (gameOver && !previousGameOver) {
            gameOverLockUntilTick = localTick + GAME_OVER_LOCK_TICKS
        }
        updateBgm()
    }

    override fun init() {
        super.init()
        updateBgm()
    }

    /**
     * Resends only while running, when the wanted turn is neither the current nor the server's
     * pending direction, and at most once per DIRECTION_RESEND_TICKS.
     */
    override fun tick() {
        localTick++
        updateBgm()
        if (running && desiredDirection != direction && desiredDirection != serverPendingDirection && localTick - lastDirectionSentTick >= DIRECTION_RESEND_TICKS) {
            sendDirectionPacket(desiredDirection)
        }
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title)
        SCREEN_SPEC.updateViewport(viewport, width, height)
        val scale = viewport.scale
        val originX = viewport.originX
        val originY = viewport.originY
        // Everything until popPose is drawn in content coordinates, scaled and offset to the
        // viewport.
        graphics.pose().pushPose()
        graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0f)
        graphics.pose().scale(scale, scale, 1f)
        graphics.blit(
            BACKGROUND_TEXTURE,
            0,
            0,
            0f,
            0f,
            SCREEN_SPEC.contentWidth,
            SCREEN_SPEC.contentHeight,
            SCREEN_SPEC.contentWidth,
            SCREEN_SPEC.contentHeight
        )
        graphics.blit(MENU_TEXTURE, 8, 8, 0f, 0f, 64, 32, 64, 32)
        // Clamped to fit the four coin digits and two score digits, so 12345 coins shows as 9999.
        drawDigits(graphics, coins.coerceIn(0L, 9999L).toInt(), 17, 6, 4)
        drawDigits(graphics, score.coerceIn(0, 99), 22, 22, 2)
        drawBerry(graphics)
        drawSnake(graphics)
        if (!running && !gameOver) {
            drawBanner(graphics, START_TEXTURE, 120, 120)
        }
        if (gameOver) {
            drawBanner(graphics, GAME_OVER_TEXTURE, 120, 80)
        }
        // Mouse coordinates are converted to content space for the dialog, which is drawn after
        // the notifications with the same transform.
        val logicalMouseX = toLogicalX(mouseX)
        val logicalMouseY = toLogicalY(mouseY)
        graphics.pose().popPose()
        ArcadeNotificationManager.render(graphics, width, partialTick)
        if (shouldShowNoCoinsWindow()) {
            graphics.pose().pushPose()
            graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0f)
            graphics.pose().scale(scale, scale, 1f)
            noCoinsDialog.render(graphics, logicalMouseX, logicalMouseY, partialTick)
            graphics.pose().popPose()
        }
    }

    /**
     * Overridden as a no-op so the default screen background is not drawn; render paints the
     * window itself.
     */
    override fun renderBackground(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) = Unit

    /**
     * Only left clicks reach the dialog, and only while it is visible.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button)
        }
        val logicalMouseX = toLogicalX(mouseX.toInt())
        val logicalMouseY = toLogicalY(mouseY.toInt())
        if (shouldShowNoCoinsWindow() && noCoinsDialog.mouseClicked(logicalMouseX, logicalMouseY)) {
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val game = "snake"
        when {
            // Checked first, so a key bound to both quit and another action quits.
            keyCode == GLFW.GLFW_KEY_ESCAPE || KeybindsConfig.matches(game, "quit", keyCode) -> {
                sendAction(ACTION_QUIT)
                return true
            }

            KeybindsConfig.matches(game, "up", keyCode) -> {
                sendDirection(SnakeController.UP)
                return true
            }

            KeybindsConfig.matches(game, "down", keyCode) -> {
                sendDirection(SnakeController.DOWN)
                return true
            }

            KeybindsConfig.matches(game, "left", keyCode) -> {
                sendDirection(SnakeController.LEFT)
                return true
            }

            KeybindsConfig.matches(game, "right", keyCode) -> {
                sendDirection(SnakeController.RIGHT)
                return true
            }

            KeybindsConfig.matches(game, "start", keyCode) -> {
                attemptStart()
                return true
            }

            else -> return super.keyPressed(keyCode, scanCode, modifiers)
        }
    }

    override fun isPauseScreen(): Boolean = false

    /**
     * Escape is handled in keyPressed as a quit action instead of closing the screen directly.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    /**
     * Music is stopped on every close; the quit action is skipped when the server initiated the
     * close.
     */
    override fun removed() {
        stopBgm()
        if (!closingFromServer) {
            sendAction(ACTION_QUIT)
        }
        super.removed()
    }

    /**
     * Walks from tail to head so the head is drawn last and overlaps the body. A head at cell
     * (4,3) facing right with moveProgress 3 gets centerX 56 + 64 + 6 = 126 and centerY 16 + 48 =
     * 64. Sprites are 16x32 and offset by (-8,-16) to centre them; missing list entries fall back
     * to 0 or the current direction.
     */
    private fun drawSnake(graphics: GuiGraphics) {
        for (index in snakeX.indices.reversed()) {
            val x = snakeX[index]
            val y = snakeY.getOrElse(index) { 0 }
            val segmentDirection = segmentDirections.getOrElse(index) { direction }
            val centerX = GRID_X + x * CELL + dx(segmentDirection) * moveProgress * 2
            val centerY = GRID_Y + y * CELL + dy(segmentDirection) * moveProgress * 2

            if (index == 0) {
                val frame = headFrame(segmentDirection)
                graphics.blit(ONIX_HEAD_TEXTURE, centerX - 8, centerY - 16, 0f, frame * 32f, 16, 32, 16, 256)
            } else {
                val variant = bodyVariants.getOrElse(index) { 0 }.coerceIn(0, BODY_TEXTURES.lastIndex)
                // The two body frames alternate every 15 server ticks, in step with the head
                // animation.
                val frame = if ((serverTick / 15) % 2 == 0) 0 else 1
                graphics.blit(BODY_TEXTURES[variant], centerX - 8, centerY - 16, 0f, frame * 32f, 16, 32, 16, 64)
            }
        }
    }

    /**
     * The berry is hidden on the idle screen unless the server message is "START"; its position
     * has no moveProgress offset.
     */
    private fun drawBerry(graphics: GuiGraphics) {
        if (!running && !gameOver && message != "START") {
            return
        }
        val centerX = GRID_X + berryX * CELL
        val centerY = GRID_Y + berryY * CELL
        graphics.blit(BERRY_TEXTURES[berryVariant.coerceIn(0, BERRY_TEXTURES.lastIndex)], centerX - 8, centerY - 16, 0f, 0f, 16, 32, 16, 32)
    }

    /**
     * Pads and trims to exactly count digits: 7 with count 2 becomes "07", and 123 becomes "23".
     * Each digit is a 16-pixel row of a ten-row strip, stepped 5 pixels apart.
     */
    private fun drawDigits(graphics: GuiGraphics, value: Int, x: Int, y: Int, count: Int) {
        val text = value.toString().padStart(count, '0').takeLast(count)
        text.forEachIndexed { index, c ->
            val digit = c.digitToIntOrNull() ?: 0
            graphics.blit(DIGITS_TEXTURE, x + index * 5, y, 0f, digit * 16f, 8, 16, 8, 160)
        }
    }

    private fun drawBanner(graphics: GuiGraphics, texture: ResourceLocation, centerX: Int, centerY: Int) {
        // Toggles between the two 32-pixel frames every 10 client ticks.
        val frame = (localTick / 10) % 2
        graphics.blit(texture, centerX - 32, centerY - 16, 0f, frame * 32f, 64, 32, 64, 64)
    }

    /**
     * The coin check applies only when no game is running; otherwise the start action is sent even
     * if coins are short.
     */
    private fun attemptStart() {
        if (gameOver && localTick < gameOverLockUntilTick) {
            return
        }
        if (!running && coins < cost) {
            showNoCoins()
            return
        }
        sendAction(ACTION_START)
    }

    private fun showNoCoins() {
        // Not restarted while already visible, so repeated presses do not extend the timeout.
        if (shouldShowNoCoinsWindow()) return
        noCoinsShownTick = localTick
        noCoinsDismissed = false
    }

    private fun shouldShowNoCoinsWindow(): Boolean {
        return !noCoinsDismissed && !noCoinsExpired()
    }

    private fun noCoinsExpired(): Boolean {
        return localTick - noCoinsShownTick >= NO_COINS_VISIBLE_TICKS
    }

    private fun toLogicalX(screenX: Int): Int {
        return viewport.toLogicalX(screenX)
    }

    private fun toLogicalY(screenY: Int): Int {
        return viewport.toLogicalY(screenY)
    }

    /**
     * Each direction owns two consecutive frames in a 16x256 strip; facing LEFT at serverTick 20
     * gives 6 + 1 = 7, sampled at v = 224.
     */
    private fun headFrame(direction: Int): Int {
        val base = when (direction) {
            SnakeController.DOWN -> 0
            SnakeController.UP -> 2
            SnakeController.RIGHT -> 4
            SnakeController.LEFT -> 6
            else -> 0
        }
        return base + if ((serverTick / 15) % 2 == 0) 0 else 1
    }

    private fun dx(direction: Int): Int = when (direction) {
        SnakeController.RIGHT -> 1
        SnakeController.LEFT -> -1
        else -> 0
    }

    private fun dy(direction: Int): Int = when (direction) {
        SnakeController.DOWN -> 1
        SnakeController.UP -> -1
        else -> 0
    }

    private fun sendAction(action: Int, value: Int = 0) {
        NetworkManager.sendToServer(SnakeActionPacket(action, value))
    }

    /**
     * Ignored outside a running game or when it repeats the turn already wanted; otherwise it
     * becomes the target that tick() keeps resending.
     */
    private fun sendDirection(nextDirection: Int) {
        if (!running) return
        if (nextDirection == desiredDirection) return
        desiredDirection = nextDirection
        sendDirectionPacket(nextDirection)
    }

    private fun sendDirectionPacket(nextDirection: Int) {
        // Repeating the last sent direction within DIRECTION_RESEND_TICKS is suppressed, while a
        // different direction goes out at once.
        if (nextDirection == lastSentDirection && localTick - lastDirectionSentTick < DIRECTION_RESEND_TICKS) return
        lastSentDirection = nextDirection
        lastDirectionSentTick = localTick
        sendAction(ACTION_DIRECTION, nextDirection)
    }

    /**
     * Builds a looping music-category sound at BGM_VOLUME, relative to the listener with no
     * distance attenuation.
     */
    private fun loopInstance(event: SoundEvent): SimpleSoundInstance {
        return SimpleSoundInstance(
            event.location,
            SoundSource.MUSIC,
            BGM_VOLUME,
            1f,
            RandomSource.create(),
            true,
            0,
            SoundInstance.Attenuation.NONE,
            0.0,
            0.0,
            0.0,
            true
        )
    }

    private fun updateBgm() {
        val soundManager = minecraft?.soundManager ?: return
        // Background music is disabled, so any playing track is stopped.
        stopBgm()
    }

    /**
     * Both fields are cleared so the stopped instance is not reused.
     */
    private fun stopBgm() {
        bgm?.let { sound ->
            minecraft?.soundManager?.stop(sound)
        }
        bgm = null
        bgmTrack = null
    }

    companion object {
        /**
         * Each texture path is resolved through SCREEN_SPEC under the "snake" game.
         */
        private val BACKGROUND_TEXTURE = texture("background.png")
        private val MENU_TEXTURE = texture("menu.png")
        private val DIGITS_TEXTURE = texture("digits.png")
        private val ONIX_HEAD_TEXTURE = texture("onix_head.png")
        private val BODY_TEXTURES = arrayOf(
            texture("onix_body_0.png"),
            texture("onix_body_1.png"),
            texture("onix_body_2.png"),
            texture("onix_body_3.png")
        )
        private val BERRY_TEXTURES = arrayOf(
            texture("berry_0.png"),
            texture("berry_1.png"),
            texture("berry_2.png")
        )
        private val START_TEXTURE = texture("start.png")
        private val GAME_OVER_TEXTURE = texture("game_over.png")
        private val NO_COINS_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.snake.no_coins.1",
            "text.cobblemonminigames.snake.no_coins.2"
        )

        /**
         * Board origin and cell size in content pixels; cell (x,y) is centred at (56 + 16x, 16 +
         * 16y).
         */
        private const val GRID_X = 56
        private const val GRID_Y = 16
        private const val CELL = 16
        /**
         * Action codes carried as the first field of each SnakeActionPacket.
         */
        private const val ACTION_START = 0
        private const val ACTION_DIRECTION = 1
        private const val ACTION_QUIT = 3
        /**
         * At 20 client ticks per second this lock lasts four seconds, as does the no-coins dialog.
         */
        private const val GAME_OVER_LOCK_TICKS = 80
        private const val BACKGROUND_MUSIC_ENABLED = false
        private const val BGM_VOLUME = 0.45f
        private const val DIRECTION_RESEND_TICKS = 3
        private const val NO_COINS_VISIBLE_TICKS = 80

        private fun texture(fileName: String): ResourceLocation = SCREEN_SPEC.texture(fileName)
    }

}

/**
 * Shared by the viewport, window drawing and texture lookup of the screen.
 */
private val SCREEN_SPEC = GameScreenSpec("snake", layout = GameWindowLayout.STANDARD)
