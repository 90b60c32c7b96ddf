/*
 * Runs the client side of a block-stacking arcade game. The server owns the game and sends state
 * packets; applyState copies each one into the screen's fields, and render draws the board,
 * prizes, animated sprites and state overlays from those fields. Key presses and left clicks
 * become action codes that depend on the current state. Starting a game first checks coins against
 * cost on the client and shows a timed no-coins dialog instead of sending the start action. A
 * "QUIT" message closes the screen without sending a quit action back, while any other close sends
 * one from removed().
 */
package com.talvario.cobblemonminigames.games.blockstacker

import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeNotificationManager
import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.blockstacker.network.BlockStackerActionPacket
import com.talvario.cobblemonminigames.games.blockstacker.network.BlockStackerStatePacket
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout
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
import kotlin.math.roundToInt

@OnlyIn(Dist.CLIENT)
class BlockStackerScreen : Screen(Component.translatable("text.cobblemonminigames.block_stacker.title")) {
    private var coins = 0L
    private var cost = 1
    private var prizes: List<Int> = emptyList()
    /**
     * State code from the last packet, compared against the BlockStackerController STATE_
     * constants to choose which input actions and overlays apply.
     */
    private var state = 0
    private var currentRow = 1
    private var blocksLeft = 3
    /**
     * Bit masks over board columns: bit n set means column n holds a block, and only the low
     * COLUMNS bits are drawn.
     */
    private var currentMask = 0
    private var droppedMask = 0
    /**
     * One locked mask per board row, where index row - 1 holds row 1 to 8; drawRows reads it with
     * getOrNull, so a shorter list from a packet leaves the missing rows empty.
     */
    private var rowMasks: List<Int> = MutableList(8) { 0 }
    private var payout = 0
    private var promptSelection = 0
    /**
     * Server-side tick count that drives every sprite animation, so animations only advance when a
     * new packet arrives.
     */
    private var tickCounter = 0
    private var message = "TITLE"
    private val viewport = SCREEN_SPEC.createViewport()
    /**
     * Client tick count used only to time the no-coins dialog.
     */
    private var localTick = 0
    /**
     * Starts one full visible span in the past, and noCoinsDismissed starts true, so the dialog
     * stays hidden until showNoCoins runs.
     */
    private var noCoinsShownTick = -NO_COINS_VISIBLE_TICKS
    private var noCoinsDismissed = true
    /**
     * Set before a server-requested close so that removed() does not send a quit action back to
     * the server.
     */
    private var closingFromServer = false
    /**
     * This is lazy so that bodyComponents reads cost on first display, normally after applyState.
     * Later changes to cost do not rebuild the text.
     */
    private val noCoinsDialog by lazy {
        // Coordinates are in the logical content space, because render draws the dialog under the
        // same translate and scale as the board.
        ArcadeDialog(
            centerX = 120,
            centerY = 80,
            width = 160,
            height = 88,
            null,
            emptyList(),
            onClose = { noCoinsDismissed = true },
            bodyComponents = noCoinsDialogLines(NO_COINS_TEXT_KEYS, cost)
        )
    }

    private var bgm: SimpleSoundInstance? = null
    private var bgmTrack: ResourceLocation? = null
    /**
     * Set to 0 on title, game over and finished, and to the current row while playing, so that it
     * follows the player's progress up the board.
     */
    private var musicRow: Int = 0

    /**
     * Calling updateBgm here settles the music state as soon as the screen opens, before the first
     * tick.
     */
    override fun init() {
        super.init()
        updateBgm()
    }

    override fun tick() {
        localTick++
        updateBgm()
    }

    private fun loopInstance(event: SoundEvent): SimpleSoundInstance {
        return ArcadeSoundClient.loopMusic(event, BGM_VOLUME)
    }

    /**
     * Does nothing when no sound manager is available, for example before the client is attached.
     */
    private fun updateBgm() {
        val sm = minecraft?.soundManager ?: return
        // Background music is switched off, so any playing track is stopped.
        if (!BACKGROUND_MUSIC_ENABLED) {
            bgm?.let { sm.stop(it) }
            bgm = null
            bgmTrack = null
            return
        }
    }

    /**
     * setScreen(null) leads to removed() on this screen, so closingFromServer must be set first or
     * removed() would send ACTION_QUIT for a close the server already asked for.
     */
    fun applyState(packet: BlockStackerStatePacket) {
        if (packet.message == "QUIT") {
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }
        coins = packet.coins
        cost = packet.cost
        prizes = packet.prizes
        state = packet.state
        currentRow = packet.currentRow
        blocksLeft = packet.blocksLeft
        currentMask = packet.currentMask
        droppedMask = packet.droppedMask
        rowMasks = packet.rowMasks
        payout = packet.payout
        promptSelection = packet.promptSelection
        tickCounter = packet.tickCounter
        message = packet.message
        // For example, a packet in STATE_PLAYING with currentRow 4 sets musicRow to 4, and a later
        // title packet resets it to 0; other states leave it unchanged.
        when (state) {
            BlockStackerController.STATE_TITLE, BlockStackerController.STATE_GAME_OVER, BlockStackerController.STATE_FINISHED -> {
                musicRow = 0
            }
            BlockStackerController.STATE_PLAYING -> {
                musicRow = currentRow
            }
            else -> {}
        }
    }

    /**
     * Order matters: the window frame is drawn first, then the content rectangle is clipped and
     * transformed so every draw helper works in logical pixels. The no-coins dialog is drawn last,
     * outside the clip and after notifications, so that it sits on top.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title, coins = coins)
        // computeScale refreshes the viewport for the current window size, so it has to run before
        // originX and originY are read.
        val scale = computeScale()
        val originX = viewport.originX
        val originY = viewport.originY
        graphics.enableScissor(
            originX,
            originY,
            (originX + SCREEN_SPEC.contentWidth * scale).roundToInt(),
            (originY + SCREEN_SPEC.contentHeight * scale).roundToInt()
        )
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
        drawPrizes(graphics)
        drawRows(graphics)
        drawRhydon(graphics)
        drawLives(graphics)
        drawOverlays(graphics)

        graphics.pose().popPose()
        graphics.disableScissor()
        ArcadeNotificationManager.render(graphics, width, partialTick)

        if (shouldShowNoCoinsWindow()) {
            graphics.pose().pushPose()
            graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0f)
            graphics.pose().scale(scale, scale, 1f)
            // Mouse positions are converted to logical coordinates to match the scaled pose the
            // dialog is drawn under.
            noCoinsDialog.render(graphics, toLogicalX(mouseX), toLogicalY(mouseY), partialTick)
            graphics.pose().popPose()
        }
    }

    /**
     * Visible for 80 client ticks after being shown unless closed earlier. For example, shown at
     * tick 100, it is visible through tick 179 and hidden at 180 because 180 - 100 is not below
     * 80.
     */
    private fun shouldShowNoCoinsWindow(): Boolean {
        return !noCoinsDismissed && localTick - noCoinsShownTick < NO_COINS_VISIBLE_TICKS
    }

    private fun showNoCoins() {
        // Returning early while the dialog is visible keeps repeated start attempts from
        // restarting its timer.
        if (shouldShowNoCoinsWindow()) return
        noCoinsShownTick = localTick
        noCoinsDismissed = false
    }

    /**
     * Shared by the primary key and left click on the title and finished states.
     */
    private fun attemptStart() {
        if (coins < cost) {
            showNoCoins()
            return
        }
        sendAction(BlockStackerController.ACTION_START)
    }

    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Draw nothing; render in render() is enough.
    }

    override fun isPauseScreen(): Boolean = false

    /**
     * Escape is not handled by the base screen; keyPressed sends it to the server as ACTION_QUIT
     * instead.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    private fun computeScale(): Float {
        SCREEN_SPEC.updateViewport(viewport, width, height)
        return viewport.scale
    }

    /**
     * Locked rows are drawn first. In STATE_PLAYING the moving row uses the unlocked frame, and in
     * STATE_ROW_RESULT it uses the locked frame. Dropped blocks are drawn as X marks on the
     * current row whenever droppedMask is non-zero, whatever the state.
     */
    private fun drawRows(graphics: GuiGraphics) {
        for (row in 1..8) {
            drawMask(graphics, row, rowMasks.getOrNull(row - 1) ?: 0, true)
        }
        if (state == BlockStackerController.STATE_PLAYING || state == BlockStackerController.STATE_ROW_RESULT) {
            drawMask(graphics, currentRow, currentMask, state != BlockStackerController.STATE_PLAYING)
        }
        if (droppedMask != 0) {
            drawDropped(graphics, currentRow, droppedMask)
        }
        drawArrow(graphics)
    }

    /**
     * Each set bit draws one 16x16 block from a 16x32 texture whose top half is the unlocked frame
     * and bottom half the locked one. For example, mask 28 (bits 2, 3 and 4) on row 1 draws at x
     * 56, 72 and 88 and y 128.
     */
    private fun drawMask(graphics: GuiGraphics, row: Int, mask: Int, locked: Boolean) {
        if (mask == 0) return
        val y = rowY(row)
        val frameY = if (locked) 16f else 0f
        for (col in 0 until COLUMNS) {
            if (mask and (1 shl col) != 0) {
                graphics.blit(BLOCK_TEXTURE, columnX(col), y, 0f, frameY, 16, 16, 16, 32)
            }
        }
    }

    private fun drawDropped(graphics: GuiGraphics, row: Int, mask: Int) {
        val y = rowY(row)
        for (col in 0 until COLUMNS) {
            if (mask and (1 shl col) != 0) {
                graphics.blit(X_TEXTURE, columnX(col), y, 0f, 0f, 16, 16, 16, 16)
            }
        }
    }

    /**
     * animT runs over 0 to 89. Frame 0 covers 0 to 59, frames 1 and 2 take 10 each, and frame 3
     * covers 80 to 89. For example, tickCounter 22 gives 66 and therefore frame 1, read 16 pixels
     * down the 16x64 strip.
     */
    private fun drawArrow(graphics: GuiGraphics) {
        if (state != BlockStackerController.STATE_PLAYING && state != BlockStackerController.STATE_ROW_RESULT) return
        val animT = (tickCounter * GBA_FRAMES_PER_TICK) % ARROW_ANIMATION_FRAMES
        val arrowFrame = when {
            animT < 60 -> 0
            animT < 70 -> 1
            animT < 80 -> 2
            else -> 3
        }
        graphics.blit(ARROW_TEXTURE, ARROW_X, arrowY(currentRow), 0f, (arrowFrame * 16).toFloat(), 16, 16, 16, 64)
    }

    /**
     * Each prize sits on its own row starting at row 6. Text wider than 32 pixels is shrunk to fit
     * but never enlarged, and the 7-pixel digit height is centred in the 16-pixel cell. For
     * example, text 40 wide gives scale 0.8 and yOffset (16 - 5.6) / 2 truncated to 5.
     */
    private fun drawPrizes(graphics: GuiGraphics) {
        prizes.forEachIndexed { index, prize ->
            val text = prize.toString()
            val scale = (PRIZE_MAX_WIDTH.toFloat() / font.width(text)).coerceAtMost(1f)
            val yOffset = ((16 - PRIZE_DIGIT_HEIGHT * scale) / 2f).toInt()
            graphics.pose().pushPose()
            graphics.pose().translate(PRIZE_X.toFloat(), (rowY(PRIZE_FIRST_ROW + index) + yOffset).toFloat(), 0f)
            graphics.pose().scale(scale, scale, 1f)
            graphics.drawString(font, text, 0, 0, PRIZE_COLOR, false)
            graphics.pose().popPose()
        }
    }

    /**
     * Advances one frame every 10 animation units and wraps over 8 frames of 64 pixels. For
     * example, tickCounter 7 gives 21 / 10 = 2, so v is 128.
     */
    private fun drawRhydon(graphics: GuiGraphics) {
        val frame = ((tickCounter * GBA_FRAMES_PER_TICK / 10) % RHYDON_FRAMES) * RHYDON_SIZE
        graphics.blit(RHYDON_TEXTURE, RHYDON_X, RHYDON_Y, 0f, frame.toFloat(), RHYDON_SIZE, RHYDON_SIZE, RHYDON_SIZE, RHYDON_SIZE * RHYDON_FRAMES)
    }

    /**
     * The clamp means 0 blocks left shows the same one-block frame as 1, and values above 3 show
     * the three-block frame.
     */
    private fun drawLives(graphics: GuiGraphics) {
        val livesFrame = blocksLeft.coerceIn(1, 3)
        graphics.blit(LIVES_TEXTURE, LIVES_X, LIVES_Y, 0f, ((livesFrame - 1) * LIVES_HEIGHT).toFloat(), LIVES_WIDTH, LIVES_HEIGHT, LIVES_WIDTH, LIVES_HEIGHT * 3)
    }

    private fun drawOverlays(graphics: GuiGraphics) {
        when (state) {
            BlockStackerController.STATE_TITLE -> {
                // Alternates between the title and start sprites every 60 animation units, which
                // is every 20 tickCounter steps.
                val title = if (((tickCounter * GBA_FRAMES_PER_TICK) / 60) % 2 == 0) TITLE_TEXTURE else START_TEXTURE
                drawDialogSprite(graphics, title)
                graphics.blit(COMMANDS_TEXTURE, COMMANDS_X, COMMANDS_Y, 0f, 0f, COMMANDS_WIDTH, COMMANDS_HEIGHT, COMMANDS_WIDTH, COMMANDS_HEIGHT)
            }
            BlockStackerController.STATE_KEEP_GOING -> drawKeepGoing(graphics)
            // In these states the sprite appears only when the message is exactly "GAME OVER";
            // other states draw no overlay.
            BlockStackerController.STATE_GAME_OVER, BlockStackerController.STATE_FINISHED -> if (message == "GAME OVER") drawDialogSprite(graphics, GAME_OVER_TEXTURE)
            BlockStackerController.STATE_WIN -> drawDialogSprite(graphics, WINNER_TEXTURE)
        }
    }

    /**
     * The 64x64 texture holds two 32-high frames that alternate every 10 animation units. For
     * example, tickCounter 4 gives 12 / 10 = 1, so the lower frame at v 32 is drawn.
     */
    private fun drawDialogSprite(graphics: GuiGraphics, texture: ResourceLocation) {
        val frame = ((tickCounter * GBA_FRAMES_PER_TICK) / DIALOG_FRAME_GBA_FRAMES) % 2
        graphics.blit(texture, DIALOG_X, DIALOG_Y, 0f, (frame * DIALOG_FRAME_HEIGHT).toFloat(), DIALOG_SIZE, DIALOG_FRAME_HEIGHT, DIALOG_SIZE, DIALOG_SIZE)
    }

    /**
     * The selected option is taken from v 0 and the other from v 64 of a 96-high texture.
     */
    private fun drawKeepGoing(graphics: GuiGraphics) {
        drawDialogSprite(graphics, KEEP_GOING_TEXTURE)
        val yesV = if (promptSelection == BlockStackerController.PROMPT_YES) 0f else 64f
        val noV = if (promptSelection == BlockStackerController.PROMPT_NO) 0f else 64f
        graphics.blit(YES_TEXTURE, YES_X, YES_NO_Y, 0f, yesV, YES_NO_SIZE, YES_NO_SIZE, YES_NO_SIZE, 96)
        graphics.blit(NO_TEXTURE, NO_X, YES_NO_Y, 0f, noV, YES_NO_SIZE, YES_NO_SIZE, YES_NO_SIZE, 96)
    }

    /**
     * The primary key is checked first, so it wins if a key is also bound to a direction. It
     * returns true even in states where it sends nothing. Escape always sends ACTION_QUIT, so
     * closing is left to the server's reply.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val game = "blockstacker"
        when {
            KeybindsConfig.matches(game, "primary", keyCode) -> {
                when {
                    state == BlockStackerController.STATE_PLAYING -> sendAction(BlockStackerController.ACTION_DROP)
                    state == BlockStackerController.STATE_KEEP_GOING -> sendAction(BlockStackerController.ACTION_A)
                    state == BlockStackerController.STATE_TITLE || state == BlockStackerController.STATE_FINISHED -> attemptStart()
                }
                return true
            }
            KeybindsConfig.matches(game, "left", keyCode) -> { sendAction(BlockStackerController.ACTION_LEFT); return true }
            KeybindsConfig.matches(game, "right", keyCode) -> { sendAction(BlockStackerController.ACTION_RIGHT); return true }
            KeybindsConfig.matches(game, "back", keyCode) -> { sendAction(BlockStackerController.ACTION_B); return true }
            keyCode == GLFW.GLFW_KEY_ESCAPE || KeybindsConfig.matches(game, "quit", keyCode) -> { sendAction(BlockStackerController.ACTION_QUIT); return true }
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Positions are truncated to whole pixels before conversion. While the no-coins dialog is
     * visible it takes every left click, which blocks starting and dropping until it closes or
     * times out.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val logicalMouseX = toLogicalX(mouseX.toInt())
        val logicalMouseY = toLogicalY(mouseY.toInt())
        if (button == 0) {
            if (shouldShowNoCoinsWindow()) {
                noCoinsDialog.mouseClicked(logicalMouseX, logicalMouseY)
                return true
            }
            if (state == BlockStackerController.STATE_TITLE || state == BlockStackerController.STATE_FINISHED) {
                attemptStart()
                return true
            }
            if (state == BlockStackerController.STATE_PLAYING) {
                sendAction(BlockStackerController.ACTION_DROP)
                return true
            }
            // A click on YES sends action 2 before action 4, and a click on NO sends action 3
            // before action 4. This matches the left/right key actions, so the selection is
            // set before it is confirmed. A click outside both boxes in state 3 falls
            // through to the base screen.
            if (state == BlockStackerController.STATE_KEEP_GOING) {
                if (YES_X <= logicalMouseX && logicalMouseX < YES_X + YES_NO_SIZE && YES_NO_Y <= logicalMouseY && logicalMouseY < YES_NO_Y + YES_NO_SIZE) {
                    sendAction(BlockStackerController.ACTION_LEFT)
                    sendAction(BlockStackerController.ACTION_A)
                    return true
                }
                if (NO_X <= logicalMouseX && logicalMouseX < NO_X + YES_NO_SIZE && YES_NO_Y <= logicalMouseY && logicalMouseY < YES_NO_Y + YES_NO_SIZE) {
                    sendAction(BlockStackerController.ACTION_RIGHT)
                    sendAction(BlockStackerController.ACTION_A)
                    return true
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Stops any music first. The quit action is skipped when the server started the close, so a
     * quit is sent only once per close.
     */
    override fun removed() {
        bgm?.let { minecraft?.soundManager?.stop(it) }
        bgm = null
        bgmTrack = null
        if (!closingFromServer) {
            sendAction(BlockStackerController.ACTION_QUIT)
        }
        super.removed()
    }

    /**
     * Every player input reaches the game only through this packet; the screen changes its own
     * fields only when applyState runs.
     */
    private fun sendAction(action: Int) {
        NetworkManager.sendToServer(BlockStackerActionPacket(action))
    }

    private fun toLogicalX(mouseX: Int): Int = viewport.toLogicalX(mouseX)

    private fun toLogicalY(mouseY: Int): Int = viewport.toLogicalY(mouseY)

    /**
     * Column 0 starts at x 24, and each column is 16 pixels to the right of the previous one.
     */
    private fun columnX(column: Int): Int = BOARD_X + column * CELL

    /**
     * Rows count upward from the bottom: row 1 is at y 128 and row 8 at y 16.
     */
    private fun rowY(row: Int): Int = BOARD_BASE_Y - CELL * row

    /**
     * One pixel lower than rowY for the same row, so row 1 gives 129.
     */
    private fun arrowY(row: Int): Int = ARROW_BASE_Y - CELL * row

    companion object {
        /**
         * At the standard 20 client ticks per second, 80 ticks keeps the dialog up for about four
         * seconds.
         */
        private const val NO_COINS_VISIBLE_TICKS = 80
        private const val BGM_VOLUME = 0.5f
        private const val BACKGROUND_MUSIC_ENABLED = false
        private val NO_COINS_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.block_stacker.no_coins.1",
            "text.cobblemonminigames.block_stacker.no_coins.2"
        )

        private const val BOARD_X = 24
        private const val BOARD_BASE_Y = 144
        private const val CELL = 16
        private const val COLUMNS = 7
        /**
         * Multiplies tickCounter to give the animation units that every frame threshold in the
         * draw helpers is measured in.
         */
        private const val GBA_FRAMES_PER_TICK = 3
        private const val ARROW_ANIMATION_FRAMES = 90
        private const val ARROW_X = 6
        private const val ARROW_BASE_Y = 145
        private const val RHYDON_SIZE = 64
        private const val RHYDON_FRAMES = 8
        private const val RHYDON_X = 151
        private const val RHYDON_Y = 80
        private const val LIVES_X = 196
        private const val LIVES_Y = 20
        private const val LIVES_WIDTH = 16
        private const val LIVES_HEIGHT = 8
        private const val DIALOG_X = 48
        private const val DIALOG_Y = 48
        private const val DIALOG_SIZE = 64
        private const val DIALOG_FRAME_HEIGHT = 32
        private const val DIALOG_FRAME_GBA_FRAMES = 10
        private const val COMMANDS_X = 164
        private const val COMMANDS_Y = 34
        private const val COMMANDS_WIDTH = 64
        private const val COMMANDS_HEIGHT = 32
        private const val YES_NO_SIZE = 32
        private const val YES_X = 34
        private const val NO_X = 88
        private const val YES_NO_Y = 94
        private const val PRIZE_X = 145
        private const val PRIZE_FIRST_ROW = 6
        private const val PRIZE_MAX_WIDTH = 32
        private const val PRIZE_DIGIT_HEIGHT = 7
        private const val PRIZE_COLOR = 0xFFFFFFFF.toInt()

        private fun texture(name: String) = SCREEN_SPEC.texture(name)

        private val BACKGROUND_TEXTURE = texture("background")
        private val BLOCK_TEXTURE = texture("blocks")
        private val X_TEXTURE = texture("x")
        private val ARROW_TEXTURE = texture("arrow")
        private val TITLE_TEXTURE = texture("title")
        private val START_TEXTURE = texture("start")
        private val COMMANDS_TEXTURE = texture("commands")
        private val GAME_OVER_TEXTURE = texture("game_over")
        private val KEEP_GOING_TEXTURE = texture("keep_going")
        private val WINNER_TEXTURE = texture("winner")
        private val YES_TEXTURE = texture("yes")
        private val NO_TEXTURE = texture("no")
        private val RHYDON_TEXTURE = texture("rhydon")
        private val LIVES_TEXTURE = texture("lives")
    }
}

/**
 * Shared by the viewport, the window drawing and every texture lookup in the companion object.
 */
private val SCREEN_SPEC = GameScreenSpec(
    "block_stacker",
    layout = GameWindowLayout.COINS
)
