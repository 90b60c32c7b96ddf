/*
 * Client-side view of a Flappy Bird run whose state is computed elsewhere and arrives as
 * FlappyBirdStatePacket. applyState copies every packet field into the mirror fields, and render
 * draws each frame from those fields in a 256×160 logical space. Mouse and key input become
 * integer actions sent to the server with sendAction. The local parts are the client tick counter,
 * which drives the overlay blink, and the no-coins window. Closing the screen sends a quit action
 * unless the server asked for the close.
 */
package com.talvario.cobblemonminigames.games.flappybird

import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeNotificationManager
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.flappybird.network.FlappyBirdActionPacket
import com.talvario.cobblemonminigames.games.flappybird.network.FlappyBirdStatePacket
import com.mojang.math.Axis
import dev.architectury.networking.NetworkManager
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.lwjgl.glfw.GLFW

/**
 * Ekran Flappy Birda:
 * - plansza 256×160,
 * - start, odliczanie, game over i rekord,
 * - przewijane tło i pierwszy plan, przeszkody, latający Butterfree, ślad lotu i animacja uderzenia,
 * - licznik monet gracza w oknie,
 * - powiadomienia i okno braku monet.
 */
@OnlyIn(Dist.CLIENT)
class FlappyBirdScreen : Screen(Component.translatable("text.cobblemonminigames.flappybird.title")) {
    companion object {
        /**
         * These integers are the whole payload of FlappyBirdActionPacket as built in sendAction.
         */
        private const val ACTION_START = 0
        private const val ACTION_FLAP = 1
        private const val ACTION_QUIT = 2

        /**
         * Clip rectangle in logical coordinates, spanning x 7..233 and y 7..153. Only the
         * scrolling layers and the obstacles are drawn inside it, and the arcade frame is drawn
         * over them afterwards.
         */
        private const val GAME_CLIP_X = 7
        private const val GAME_CLIP_Y = 7
        private const val GAME_CLIP_W = 226
        private const val GAME_CLIP_H = 146
        /**
         * The no-coins window stays up for this many client ticks after showNoCoins, unless it is
         * dismissed first.
         */
        private const val NO_COINS_VISIBLE_TICKS = 80
        private const val BGM_VOLUME = 0.45f
        private const val BACKGROUND_MUSIC_ENABLED = false

        private fun texture(fileName: String) = SCREEN_SPEC.texture(fileName)

        private val BACKGROUND_TEXTURE = texture("background.png")
        private val FOREGROUND_BASE_TEXTURE = texture("foreground_base.png")
        private val ARCADE_SCREEN_TEXTURE = texture("arcade_screen.png")
        private val TOP_LEFT_TEXTURE = texture("top_left.png")
        private val BOTTOM_LEFT_TEXTURE = texture("bottom_left.png")
        private val BUTTERFREE_TEXTURE = texture("butterfree.png")
        private val TRAIL_TEXTURE = texture("trail.png")
        private val DAMAGE_TEXTURE = texture("damage.png")
        private val START_TEXTURE = texture("start.png")
        private val GAME_OVER_TEXTURE = texture("game_over.png")
        private val HIGH_SCORE_TEXTURE = texture("high_score.png")
        private val COUNTDOWN_1_TEXTURE = texture("countdown_1.png")
        private val COUNTDOWN_2_TEXTURE = texture("countdown_2.png")
        private val COUNTDOWN_3_TEXTURE = texture("countdown_3.png")
        private val FLAP_TEXTURE = texture("flap.png")
        private val SCORE_TEXTURE = texture("score.png")
        private val SCORE_ALTERNATE_TEXTURE = texture("score_alternate.png")
        private val DIGITS_TEXTURE = texture("digits.png")
        /**
         * Obstacle ids 1..5 index this array with an offset of one. drawObstacle skips any other
         * id, including 0.
         */
        private val OBSTACLE_TEXTURES = arrayOf(
            texture("obstacle_1.png"),
            texture("obstacle_2.png"),
            texture("obstacle_3.png"),
            texture("obstacle_4.png"),
            texture("obstacle_5.png"),
        )
        private val NO_COINS_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.flappybird.no_coins.1",
            "text.cobblemonminigames.flappybird.no_coins.2",
        )
    }

    /**
     * From here to message, the fields mirror the latest state packet and are all overwritten in
     * applyState. The initializers only matter until the first packet arrives.
     */
    private var coins = 0L
    private var cost = 1
    private var score = 0
    private var payout = 0
    private var hiScore = 0
    private var state = 0
    private var posY = 80
    private var speedY = 0
    private var scrollFg = 0
    private var scrollBg = 0
    private var obstacle1 = 0
    private var obstacle2 = 1
    private var timer = 5
    private var timerDelay = 10
    private var serverTick = 0
    private var trailY = 72
    private var damageY = 74
    private var damageRotation = 0
    private var message = "READY"
    /**
     * Counts client ticks in tick() and runs separately from serverTick, which only changes when a
     * packet arrives.
     */
    private var localTick = 0
    private val viewport = SCREEN_SPEC.createViewport()
    /**
     * Starting at -80 makes noCoinsExpired true at localTick 0, because 0 - (-80) = 80 ≥ 80, so
     * the window is hidden when the screen opens.
     */
    private var noCoinsShownTick = -NO_COINS_VISIBLE_TICKS
    private var noCoinsDismissed = false
    private var closingFromServer = false
    /**
     * Built on first use, so its text lines use whatever cost held at that moment. Dismissing the
     * dialog sets noCoinsDismissed, which hides it through shouldShowNoCoinsWindow.
     */
    private val noCoinsDialog: ArcadeDialog by lazy {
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

    private var bgm: SimpleSoundInstance? = null
    private var bgmTrack: ResourceLocation? = null

    /**
     * A "QUIT" message closes the screen without copying any fields. closingFromServer is set
     * before setScreen(null) because closing calls removed(), which must not send a quit back to
     * the server.
     */
    fun applyState(packet: FlappyBirdStatePacket) {
        if (packet.message == "QUIT") {
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }
        coins = packet.coins
        cost = packet.cost
        score = packet.score
        payout = packet.payout
        hiScore = packet.hiScore
        state = packet.state
        posY = packet.posY
        speedY = packet.speedY
        scrollFg = packet.scrollFg
        scrollBg = packet.scrollBg
        obstacle1 = packet.obstacle1
        obstacle2 = packet.obstacle2
        timer = packet.timer
        timerDelay = packet.timerDelay
        serverTick = packet.tickCounter
        trailY = packet.trailY
        damageY = packet.damageY
        damageRotation = packet.damageRotation
        message = packet.message
        updateBgm()
    }

    override fun init() {
        super.init()
        updateBgm()
    }

    override fun tick() {
        localTick++
        updateBgm()
    }

    /**
     * Draws the window chrome and refreshes the viewport, then pushes a translate-and-scale so
     * later draws use logical 256×160 coordinates. Layers go back to front: clipped scenery,
     * arcade frame, corner pieces, HUD, actors, overlay. Notifications are drawn in screen space.
     * The no-coins dialog reapplies the same transform and is drawn last, so it sits on top.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title, coins = coins)
        SCREEN_SPEC.updateViewport(viewport, width, height)

        val originX = viewport.originX
        val originY = viewport.originY
        val scale = viewport.scale

        graphics.pose().pushPose()
        graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0f)
        graphics.pose().scale(scale, scale, 1f)

        // The scissor works in screen pixels and ignores the pose stack, so origin and scale are
        // passed in explicitly.
        withGameClip(graphics, originX, originY, scale) {
            drawScrolled(graphics, BACKGROUND_TEXTURE, scrollBg)
            drawScrolled(graphics, FOREGROUND_BASE_TEXTURE, scrollFg)
            // The two obstacle slots sit at world x 96 and 224, which is 128 apart.
            drawObstacle(graphics, obstacle1, 96)
            drawObstacle(graphics, obstacle2, 224)
        }

        graphics.blit(
            ARCADE_SCREEN_TEXTURE,
            0,
            0,
            0f,
            0f,
            SCREEN_SPEC.contentWidth,
            SCREEN_SPEC.contentHeight,
            256,
            160
        )

        graphics.blit(TOP_LEFT_TEXTURE, 0, 0, 0f, 0f, 64, 32, 64, 32)
        graphics.blit(BOTTOM_LEFT_TEXTURE, 0, 128, 0f, 0f, 64, 32, 64, 32)

        drawHud(graphics)
        drawActors(graphics)
        drawOverlay(graphics)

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
     * Overriding with an empty body stops Screen from drawing its default background behind the
     * game.
     */
    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Tło jest rysowane w render().
    }

    /**
     * Only the left button is handled. The dialog gets the click first, and otherwise a click
     * flaps while playing. A click never starts a run; starting happens only from the flap key.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val lx = toLogicalX(mouseX.toInt())
        val ly = toLogicalY(mouseY.toInt())
        if (shouldShowNoCoinsWindow() && noCoinsDialog.mouseClicked(lx, ly)) return true
        if (state == FlappyBirdController.STATE_PLAYING) {
            sendAction(ACTION_FLAP)
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Escape always sends a quit, which pairs with shouldCloseOnEsc returning false. The flap key
     * flaps during play and tries to start a run in every other state.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val game = "flappybird"
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || KeybindsConfig.matches(game, "quit", keyCode)) {
            sendAction(ACTION_QUIT)
            return true
        }
        if (KeybindsConfig.matches(game, "flap", keyCode)) {
            if (state == FlappyBirdController.STATE_PLAYING) sendAction(ACTION_FLAP) else attemptStart()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun isPauseScreen(): Boolean = false

    override fun shouldCloseOnEsc(): Boolean = false

    /**
     * Music is stopped first. A quit is sent only when the close did not come from a server "QUIT"
     * message.
     */
    override fun removed() {
        stopBgm()
        if (!closingFromServer) sendAction(ACTION_QUIT)
        super.removed()
    }

    private fun loopInstance(event: SoundEvent): SimpleSoundInstance = ArcadeSoundClient.loopMusic(event, BGM_VOLUME)

    /**
     * Does nothing without a Minecraft instance. Otherwise it stops and forgets any tracked loop
     * on every call from init, tick and applyState.
     */
    private fun updateBgm() {
        val sm = minecraft?.soundManager ?: return
        // Muzyka w tle jest wyłączona, więc żaden utwór nie jest wybierany.
        stopBgm()
    }

    private fun stopBgm() {
        bgm?.let { minecraft?.soundManager?.stop(it) }
        bgm = null
        bgmTrack = null
    }

    /**
     * Two copies placed 256 apart tile the layer. For example, scroll 100 puts them at -100 and
     * 156, which together cover 0..256.
     */
    private fun drawScrolled(graphics: GuiGraphics, texture: ResourceLocation, scroll: Int) {
        val x = -scroll
        graphics.blit(texture, x, 0, 0f, 0f, 256, 160, 256, 160)
        graphics.blit(texture, x + 256, 0, 0f, 0f, 256, 160, 256, 160)
    }

    private fun withGameClip(
        graphics: GuiGraphics,
        originX: Int,
        originY: Int,
        scale: Float,
        draw: () -> Unit
    ) {
        // Converts the clip edges to screen pixels. For example, with origin x 10 and scale 2, x1
        // = 10 + 14 = 24 and x2 = 10 + 466 = 476.
        val x1 = originX + (GAME_CLIP_X * scale).toInt()
        val y1 = originY + (GAME_CLIP_Y * scale).toInt()
        val x2 = originX + ((GAME_CLIP_X + GAME_CLIP_W) * scale).toInt()
        val y2 = originY + ((GAME_CLIP_Y + GAME_CLIP_H) * scale).toInt()
        graphics.enableScissor(x1, y1, x2, y2)
        draw()
        graphics.disableScissor()
    }

    private fun drawObstacle(graphics: GuiGraphics, obstacle: Int, worldX: Int) {
        if (obstacle !in 1..5) return
        val texture = OBSTACLE_TEXTURES[obstacle - 1]
        // Wraps the slot's position into 0..255. For example, worldX 96 with scrollFg 200 gives
        // floorMod(-104, 256) = 152.
        val x = floorMod(worldX - scrollFg, 256)
        graphics.blit(texture, x, 0, 0f, 0f, 32, 160, 32, 160)
        // When the sprite would run past the right content edge, a second copy at x - 256 draws
        // the part that wraps in from the left.
        if (x > SCREEN_SPEC.contentWidth - 32) {
            graphics.blit(texture, x - 256, 0, 0f, 0f, 32, 160, 32, 160)
        }
    }

    private fun drawHud(graphics: GuiGraphics) {
        graphics.blit(FLAP_TEXTURE, 188, 16, 0f, 0f, 32, 8, 32, 8)

        graphics.blit(SCORE_TEXTURE, 48, 122, 0f, 0f, 64, 32, 64, 32)
        graphics.blit(SCORE_ALTERNATE_TEXTURE, 128, 122, 0f, 0f, 64, 32, 64, 32)
        // Values are clamped to 0..9999 so they fit the four digit cells.
        drawDigits(graphics, score.coerceIn(0, 9999), 68, 136, 4)
        drawDigits(graphics, hiScore.coerceIn(0, 9999), 148, 136, 4)
    }

    /**
     * In STOP and ROTATION the damage sprite replaces Butterfree. In GAME_OVER and HI_SCORE no
     * actor is drawn. The trail appears only in PLAYING and uses frame (serverTick / 5) % 8, so
     * tick 47 gives frame 1 at v = 32.
     */
    private fun drawActors(graphics: GuiGraphics) {
        when (state) {
            FlappyBirdController.STATE_STOP, FlappyBirdController.STATE_ROTATION -> drawDamage(graphics)
            FlappyBirdController.STATE_GAME_OVER, FlappyBirdController.STATE_HI_SCORE -> return
            else -> {
                if (state == FlappyBirdController.STATE_PLAYING) {
                    val trailFrame = (serverTick / 5) % 8
                    graphics.blit(TRAIL_TEXTURE, 8, trailY - 16, 0f, (trailFrame * 32).toFloat(), 32, 32, 32, 256)
                }
                // READY holds frame 0. Other states cycle 1, 2, 1, 0 every 10 server ticks, so
                // tick 25 gives index 2, which is frame 1 of the three-frame 64×192 sheet.
                val butterfreeFrame = if (state == FlappyBirdController.STATE_READY) 0 else intArrayOf(1, 2, 1, 0)[(serverTick / 10) % 4]
                graphics.blit(BUTTERFREE_TEXTURE, 3, posY - 38, 0f, (butterfreeFrame * 64).toFloat(), 64, 64, 64, 192)
            }
        }
    }

    /**
     * ROTATION alternates frames every 20 ticks and rotates by damageRotation. STOP alternates
     * every 2 ticks. Drawing at (-32, -32) centres the 64×64 sprite on the pivot at (35, damageY).
     */
    private fun drawDamage(graphics: GuiGraphics) {
        val frame = if (state == FlappyBirdController.STATE_ROTATION) (serverTick / 20) % 2 else (serverTick / 2) % 2
        graphics.pose().pushPose()
        graphics.pose().translate(35f, damageY.toFloat(), 0f)
        if (state == FlappyBirdController.STATE_ROTATION) graphics.pose().mulPose(Axis.ZP.rotationDegrees(damageRotation.toFloat()))
        graphics.blit(DAMAGE_TEXTURE, -32, -32, 0f, (frame * 64).toFloat(), 64, 64, 64, 128)
        graphics.pose().popPose()
    }

    private fun drawOverlay(graphics: GuiGraphics) {
        // During the countdown, timer 4, 3, 2 and 1 show 3, 2, 1 and the start image. Any other
        // timer value, or any unlisted state, draws no overlay.
        val texture = when {
            state == FlappyBirdController.STATE_READY -> START_TEXTURE
            state == FlappyBirdController.STATE_COUNTDOWN && timer == 4 -> COUNTDOWN_3_TEXTURE
            state == FlappyBirdController.STATE_COUNTDOWN && timer == 3 -> COUNTDOWN_2_TEXTURE
            state == FlappyBirdController.STATE_COUNTDOWN && timer == 2 -> COUNTDOWN_1_TEXTURE
            state == FlappyBirdController.STATE_COUNTDOWN && timer == 1 -> START_TEXTURE
            state == FlappyBirdController.STATE_GAME_OVER -> GAME_OVER_TEXTURE
            state == FlappyBirdController.STATE_HI_SCORE -> HIGH_SCORE_TEXTURE
            else -> return
        }
        // Switches between the two 32-pixel-high halves of the sheet every 10 client ticks.
        val frame = (localTick / 10) % 2
        graphics.blit(texture, 88, 64, 0f, (frame * 32).toFloat(), 64, 32, 64, 64)
    }

    private fun drawDigits(graphics: GuiGraphics, value: Int, x: Int, y: Int, count: Int) {
        // padStart followed by takeLast always yields exactly count characters, so 42 becomes
        // "0042". A '-' has no digit value and draws as 0.
        val text = value.toString().padStart(count, '0').takeLast(count)
        text.forEachIndexed { index, c ->
            val digit = c.digitToIntOrNull() ?: 0
            // Cells are 6 pixels apart even though each glyph is 8 wide. Glyph n sits at v = n ×
            // 16 in the 160-pixel strip.
            graphics.blit(DIGITS_TEXTURE, x + index * 6, y, 0f, (digit * 16).toFloat(), 8, 16, 8, 160)
        }
    }

    /**
     * A run can start from READY at any time, but after game over or a high score only once
     * timerDelay has reached 0.
     */
    private fun canStartRun(): Boolean = state == FlappyBirdController.STATE_READY ||
        (state == FlappyBirdController.STATE_GAME_OVER && timerDelay <= 0) ||
        (state == FlappyBirdController.STATE_HI_SCORE && timerDelay <= 0)

    /**
     * The coin check uses the mirrored coins value. With too few coins, the client shows the
     * window and sends no start action.
     */
    private fun attemptStart() {
        if (!canStartRun()) return
        if (coins < cost) {
            showNoCoins()
            return
        }
        sendAction(ACTION_START)
    }

    /**
     * Returns early while the window is visible, so repeated presses do not restart its 80-tick
     * timer.
     */
    private fun showNoCoins() {
        if (shouldShowNoCoinsWindow()) return
        noCoinsShownTick = localTick
        noCoinsDismissed = false
    }

    private fun shouldShowNoCoinsWindow(): Boolean = !noCoinsDismissed && !noCoinsExpired()

    private fun noCoinsExpired(): Boolean = localTick - noCoinsShownTick >= NO_COINS_VISIBLE_TICKS

    private fun toLogicalX(screenX: Int): Int = viewport.toLogicalX(screenX)

    private fun toLogicalY(screenY: Int): Int = viewport.toLogicalY(screenY)

    private fun sendAction(action: Int) {
        NetworkManager.sendToServer(FlappyBirdActionPacket(action))
    }

    /**
     * Unlike %, this returns a value in 0 until mod for negative input. For example, -104 gives
     * (-104 + 256) % 256 = 152.
     */
    private fun floorMod(value: Int, mod: Int): Int = ((value % mod) + mod) % mod
}
