/*
 * Draws the client side of a derby betting game and relays input to the server. The screen keeps
 * no game logic of its own, only the last DerbyStatePacket that applyState copied in, and every
 * render and input handler reads that copy. render picks one of three views from phase: racer
 * selection, the bet slip or the scrolling race. Each view draws in a logical coordinate space
 * that the viewport offsets and scales into the window. Keys and clicks become integer actions
 * sent as DerbyActionPacket, and during the race phases every action except quit is dropped.
 */
package com.talvario.cobblemonminigames.games.derby

import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeNotificationManager
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.derby.network.DerbyActionPacket
import com.talvario.cobblemonminigames.games.derby.network.DerbyStatePacket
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
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Client-only screen. Every field below either mirrors the latest server packet or is derived from
 * it, and applyState rewrites all of them on each packet.
 */
@OnlyIn(Dist.CLIENT)
class DerbyScreen : Screen(Component.translatable("text.cobblemonminigames.derby.title")) {
    /**
     * Shown only until the first packet arrives. It is a Long, and the draw methods clamp it to
     * 0..9999 before narrowing it to Int.
     */
    private var coins = 500L
    /**
     * Compared against the DerbyController PHASE_* constants. Any value other than select, bet or
     * race-delay falls through to the race view in render.
     */
    private var phase = 0
    /**
     * Index of the racer previewed in the select view. applyState clamps it to 0..5 because it
     * indexes the six-element lists directly.
     */
    private var menuPosition = 0
    private var selectedRacer = 0
    private var bet = 0
    private var potentialWin = 0
    private var lastWin = 0
    /**
     * Read only by countdownTexture, which maps it to a countdown image through the thresholds 90,
     * 60 and 30.
     */
    private var countdownTicks = 0
    /**
     * Drives the racer and result animations, so those frames advance only when packets arrive.
     * The arrows and cursor use localTick instead.
     */
    private var serverTick = 0
    /**
     * applyState compares each new value with this one to open dialogs only on a change. The value
     * "QUIT" closes the screen instead of being stored.
     */
    private var message = "SELECT"
    /**
     * After the first packet, padSix keeps these per-racer lists at exactly six entries, so
     * indices 0..5 never go out of range.
     */
    private var species = List(6) { 0 }
    private var shiny = List(6) { false }
    private var conditions = List(6) { 0 }
    private var payoutIds = List(6) { 1 }
    /**
     * Positions are in hundredths of a pixel, so the default 78_400 is 784 px in world space.
     */
    private var racerX = List(6) { 78_400 }
    /**
     * Positions from the packet before the current one, used as the start point of interpolation.
     * It begins as the same list as racerX, so interpolation between them yields no movement.
     */
    private var previousRacerX = racerX
    /**
     * Stays false until the first packet. This stops that first packet from interpolating away
     * from the 78_400 defaults.
     */
    private var hasRacerPositions = false
    private var names = List(6) { "" }
    private var placements = List(6) { 0 }
    private val viewport = SCREEN_SPEC.createViewport()
    /**
     * Set when the server sends QUIT, so that removed() does not send a quit action back.
     */
    private var closingFromServer = false
    /**
     * Counts client ticks independently of the server. It drives the UI blink frame and the dialog
     * timeout.
     */
    private var localTick = 0
    /**
     * Starts at -DIALOG_VISIBLE_TICKS so that at localTick 0 the elapsed difference is already 80,
     * which is not below the limit, and no dialog shows.
     */
    private var dialogShownTick = -DIALOG_VISIBLE_TICKS
    private var dialogDismissed = true
    private var dialogTextKeys: List<String> = emptyList()
    /**
     * Rebuilt only when the dialog text keys change. Otherwise the same instance is shown again.
     */
    private var activeDialog: ArcadeDialog? = null
    private var bgm: SimpleSoundInstance? = null
    private var bgmTrack: ResourceLocation? = null

    /**
     * Starts or stops background music as soon as the screen is opened, before any state packet
     * arrives.
     */
    override fun init() {
        super.init()
        updateBgm()
    }

    /**
     * Advances the local clock and re-checks music every client tick, whether or not the server
     * sent anything.
     */
    override fun tick() {
        localTick++
        updateBgm()
    }

    /**
     * Copies a server snapshot into the screen. A QUIT message takes priority and closes the
     * screen without touching any other field.
     */
    fun applyState(packet: DerbyStatePacket) {
        if (packet.message == "QUIT") {
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }
        coins = packet.coins
        phase = packet.phase
        // Both values index six-element lists in drawSelect, drawBet and drawCursor, so they are
        // clamped to 0..5.
        menuPosition = packet.menuPosition.coerceIn(0, 5)
        selectedRacer = packet.selectedRacer.coerceIn(0, 5)
        bet = packet.bet
        potentialWin = packet.potentialWin
        lastWin = packet.lastWin
        countdownTicks = packet.countdownTicks
        serverTick = packet.tickCounter
        // Pads short lists and truncates long ones to six entries. For example, a two-element
        // species list becomes those two ids followed by four zeros.
        species = packet.species.padSix(0)
        shiny = packet.shiny.padSix(false)
        conditions = packet.conditions.padSix(0)
        payoutIds = packet.payoutIds.padSix(1)
        val newRacerX = packet.racerX.padSix(78_400)
        // On the first packet, previous equals new, so racers appear at their positions without
        // sliding in from 784 px.
        previousRacerX = if (hasRacerPositions) racerX else newRacerX
        racerX = newRacerX
        hasRacerPositions = true
        names = packet.names.padSix("")
        placements = packet.placements.padSix(0)
        val oldMessage = message
        message = packet.message
        // Dialogs open only when the message changes. A repeated "NO COINS" packet therefore does
        // not reopen a dialog the player already closed.
        if (message != oldMessage) {
            if (message == "NO COINS") {
                showDialog(NO_COINS_TEXT_KEYS.toList(), bodyComponents = noCoinsDialogLines(NO_COINS_TEXT_KEYS, DERBY_BET_STEP))
            } else if (message == "NO BET") {
                showDialog(NO_BET_TEXT_KEYS.toList())
            }
        }
        updateBgm()
    }

    /**
     * Draws the window frame, then one phase view clipped to the content area, then notifications,
     * and finally the dialog on top.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // drawWindow runs before updateViewport. The origin and scale read below therefore come
        // from the viewport after it has been updated for the current width and height.
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title)
        SCREEN_SPEC.updateViewport(viewport, width, height)
        val scale = viewport.scale
        val left = viewport.originX
        val top = viewport.originY
        // The scissor edges are rounded outward (floor for the origin, ceil for the far edge), so
        // a fractional scale does not clip the last pixel row or column of content.
        graphics.enableScissor(
            floor(left.toDouble()).toInt(),
            floor(top.toDouble()).toInt(),
            ceil(left + SCREEN_SPEC.contentWidth.toDouble() * scale).toInt(),
            ceil(top + SCREEN_SPEC.contentHeight.toDouble() * scale).toInt(),
        )
        // Translating and then scaling lets every draw helper use logical coordinates from 0 to
        // contentWidth and contentHeight.
        graphics.pose().pushPose()
        graphics.pose().translate(left.toFloat(), top.toFloat(), 0.0f)
        graphics.pose().scale(scale, scale, 1.0f)
        // PHASE_RACE_DELAY keeps the bet slip on screen, even though input is already locked in
        // that phase.
        when (phase) {
            DerbyController.PHASE_SELECT -> drawSelect(graphics)
            DerbyController.PHASE_BET,
            DerbyController.PHASE_RACE_DELAY,
            -> drawBet(graphics)
            else -> drawRace(graphics, partialTick)
        }
        graphics.pose().popPose()
        graphics.disableScissor()
        // Notifications are drawn after disableScissor in raw screen coordinates, so they can
        // extend outside the game area.
        ArcadeNotificationManager.render(graphics, width, partialTick)
        // The dialog receives the same logical transform as the content. Mouse coordinates are
        // converted with toLogicalX and toLogicalY so its hover checks line up.
        if (shouldShowDialog()) {
            val dialogMouseX = toLogicalX(mouseX)
            val dialogMouseY = toLogicalY(mouseY)
            graphics.pose().pushPose()
            graphics.pose().translate(left.toFloat(), top.toFloat(), 0.0f)
            graphics.pose().scale(scale, scale, 1.0f)
            activeDialog?.render(graphics, dialogMouseX, dialogMouseY, partialTick)
            graphics.pose().popPose()
        }
    }

    /**
     * Deliberately draws nothing. The window is painted by drawWindow inside render.
     */
    override fun renderBackground(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {}

    /**
     * Escape and the configured quit key always send a quit action, even while the race is locked.
     * The screen itself does not close here; it closes when applyState receives QUIT.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val game = "derby"
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || KeybindsConfig.matches(game, "quit", keyCode)) {
            sendAction(ACTION_QUIT)
            return true
        }
        // While the race is locked, every other key is consumed so it cannot reach the parent
        // screen's handlers.
        if (raceLocked()) return true
        if (KeybindsConfig.matches(game, "left", keyCode)) {
            sendAction(ACTION_LEFT)
        } else if (KeybindsConfig.matches(game, "right", keyCode)) {
            sendAction(ACTION_RIGHT)
        } else if (KeybindsConfig.matches(game, "up", keyCode)) {
            sendAction(ACTION_UP)
        } else if (KeybindsConfig.matches(game, "down", keyCode)) {
            sendAction(ACTION_DOWN)
        } else if (KeybindsConfig.matches(game, "confirm", keyCode)) {
            sendAction(ACTION_A)
        } else if (KeybindsConfig.matches(game, "back", keyCode)) {
            sendAction(ACTION_B)
        } else {
            // Keys that match no derby binding fall through to the default Screen handling.
            return super.keyPressed(keyCode, scanCode, modifiers)
        }
        return true
    }

    /**
     * Only the left button is handled. Coordinates are converted to logical space before any hit
     * test.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val x = toLogicalX(mouseX.toInt())
        val y = toLogicalY(mouseY.toInt())
        // An open dialog gets the click first. If the dialog consumes it, no game action is sent.
        if (shouldShowDialog()) {
            if (activeDialog?.mouseClicked(x, y) == true) return true
        }
        // Clicks during locked phases are swallowed and send nothing.
        if (raceLocked()) return true
        if (phase == DerbyController.PHASE_SELECT) {
            when {
                // The arrow hit boxes are 24x24 squares: x 24..47 and 88..111, y 80..103. They
                // surround the arrows drawn centred at x 32 and 96, y 88.
                inRect(x, y, SELECT_LEFT_X, SELECT_ARROW_Y, ARROW_HIT_SIZE, ARROW_HIT_SIZE) -> sendAction(ACTION_LEFT)
                inRect(x, y, SELECT_RIGHT_X, SELECT_ARROW_Y, ARROW_HIT_SIZE, ARROW_HIT_SIZE) -> sendAction(ACTION_RIGHT)
                inRect(x, y, BOTTOM_BET_X, BOTTOM_ACTION_Y, BOTTOM_BET_WIDTH, BOTTOM_ACTION_HEIGHT) -> sendAction(ACTION_A)
                inRect(x, y, BOTTOM_CANCEL_X, BOTTOM_ACTION_Y, BOTTOM_CANCEL_WIDTH, BOTTOM_ACTION_HEIGHT) -> sendAction(ACTION_B)
                else -> return super.mouseClicked(mouseX, mouseY, button)
            }
            return true
        }
        if (phase == DerbyController.PHASE_BET) {
            when {
                // The up and down boxes are the top and bottom 8x8 halves of the left edge of the
                // bet_10 graphic, which drawP10 draws at x 156, y 72.
                inRect(x, y, BET_UP_X, BET_UP_Y, BET_ARROW_WIDTH, BET_ARROW_HEIGHT) -> sendAction(ACTION_UP)
                inRect(x, y, BET_DOWN_X, BET_DOWN_Y, BET_ARROW_WIDTH, BET_ARROW_HEIGHT) -> sendAction(ACTION_DOWN)
                inRect(x, y, BOTTOM_BET_X, BOTTOM_ACTION_Y, BOTTOM_BET_WIDTH, BOTTOM_ACTION_HEIGHT) -> sendAction(ACTION_A)
                inRect(x, y, BOTTOM_CANCEL_X, BOTTOM_ACTION_Y, BOTTOM_CANCEL_WIDTH, BOTTOM_ACTION_HEIGHT) -> sendAction(ACTION_B)
                else -> return super.mouseClicked(mouseX, mouseY, button)
            }
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Escape is handled in keyPressed as a quit action instead of closing the screen locally.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    /**
     * Runs whenever the screen closes. A close the player caused tells the server to quit; a close
     * the server caused is not echoed back.
     */
    override fun removed() {
        stopBgm()
        if (!closingFromServer) sendAction(ACTION_QUIT)
        super.removed()
    }

    private fun loopInstance(event: SoundEvent): SimpleSoundInstance = ArcadeSoundClient.loopMusic(event, BGM_VOLUME)

    /**
     * Keeps at most one looping music instance playing. The instance is replaced only when the
     * desired track changes, and replayed if the sound manager has stopped it.
     */
    private fun updateBgm() {
        val manager = minecraft?.soundManager ?: return
        val desired: SoundEvent? = null
        // With the flag off, any playing track is stopped and the method exits before any track is
        // chosen.
        if (!BACKGROUND_MUSIC_ENABLED) {
            stopBgm()
            return
        }
        val desiredId = desired?.location
        // A new instance is created whenever there is none or the track id differs. The old
        // instance is stopped first so two loops never overlap.
        if (bgm == null || bgmTrack != desiredId) {
            val current = bgm
            if (current != null) manager.stop(current)
            if (desired == null) {
                bgm = null
                bgmTrack = null
                return
            }
            bgm = loopInstance(desired)
            bgmTrack = desiredId
            manager.play(bgm!!)
        } else if (!manager.isActive(bgm!!)) {
            manager.play(bgm!!)
        }
    }

    private fun stopBgm() {
        bgm?.let { minecraft?.soundManager?.stop(it) }
        bgm = null
        bgmTrack = null
    }

    /**
     * Select view: the slip background, then the previewed racer's front sprite, name, condition
     * and payout images, the two arrows, the coin counter and the nickname.
     */
    private fun drawSelect(graphics: GuiGraphics) {
        graphics.blit(
            BET_SLIP_TEXTURE,
            0,
            0,
            0f,
            0f,
            SCREEN_SPEC.contentWidth,
            SCREEN_SPEC.contentHeight,
            SCREEN_SPEC.contentWidth,
            SCREEN_SPEC.contentHeight,
        )
        // The preview follows menuPosition, not selectedRacer, because selectedRacer is only fixed
        // once betting starts.
        val index = menuPosition
        val speciesId = species[index]
        centerBlit(graphics, frontTexture(speciesId, shiny[index]), 64, frontCenterY(speciesId), 64, 64)
        centerBlit(graphics, speciesNameTexture(speciesId), 164, 60, 64, 32)
        centerBlit(graphics, conditionTexture(conditions[index]), 164, 93, 64, 32)
        centerBlit(graphics, payoutTexture(payoutIds[index]), 164, 124, 64, 32)
        centerBlit(graphics, uiTexture(index), 64, 64, 64, 32)
        drawArrow(graphics, ARROW_LEFT, 32, 88)
        drawArrow(graphics, ARROW_RIGHT, 96, 88)
        centerBlit(graphics, CREDIT_ICON, 28, 126, 32, 8)
        // Coins are clamped to 0..9999 before conversion, because the counter has four digit
        // slots.
        drawDigits(graphics, coins.coerceIn(0L, 9_999L).toInt(), 50, 136, 4, DIGITS)
        drawNickname(graphics, index)
    }

    /**
     * Bet view: the chosen racer with the coin total, the current bet, the potential win and the
     * blinking bet_10 control.
     */
    private fun drawBet(graphics: GuiGraphics) {
        graphics.blit(
            BET_SLIP_SELECTED_TEXTURE,
            0,
            0,
            0f,
            0f,
            SCREEN_SPEC.contentWidth,
            SCREEN_SPEC.contentHeight,
            SCREEN_SPEC.contentWidth,
            SCREEN_SPEC.contentHeight,
        )
        val speciesId = species[selectedRacer]
        centerBlit(graphics, frontTexture(speciesId, shiny[selectedRacer]), 64, frontCenterY(speciesId), 64, 64)
        centerBlit(graphics, CREDIT_ICON_RED, 28, 126, 32, 8)
        drawDigits(graphics, coins.coerceIn(0L, 9_999L).toInt(), 50, 136, 4, DIGITS)
        // The last argument is the digit spacing. Steps of 5 and 6 are narrower than the 8 px
        // glyph width, so these digits overlap.
        drawDigits(graphics, bet, 148, 103, 4, SECONDARY_DIGITS_TEXTURE, 5)
        drawDigits(graphics, potentialWin, 186, 125, 4, SECONDARY_DIGITS_TEXTURE, 6)
        drawP10(graphics)
        drawNickname(graphics, selectedRacer, BET_NICKNAME_COLOR)
    }

    /**
     * Race view: the scrolling background, six racers, the selection cursor, then any countdown or
     * result overlay on top.
     */
    private fun drawRace(graphics: GuiGraphics, partialTick: Float) {
        val camera = raceCameraX(partialTick)
        drawRaceBackground(graphics, camera)
        // Racers are drawn before the cursor, so the cursor always appears above its racer.
        for (index in 0 until 6) drawRacer(graphics, index, camera, partialTick)
        drawCursor(graphics, camera, partialTick)
        if (phase == DerbyController.PHASE_COUNTDOWN) {
            countdownTexture()?.let { centerBlit(graphics, it, 120, 76, 64, 64) }
        }
        if (phase == DerbyController.PHASE_RESULT) {
            drawClefairy(graphics)
            drawResultText(
                graphics,
                if (lastWin > 0) DERBY_RESULT_WIN_KEY else DERBY_RESULT_LOSE_KEY,
            )
        }
    }

    /**
     * Cycles through four 32 px rows of a 64x128 sheet, changing frame every 20 server ticks.
     */
    private fun drawClefairy(graphics: GuiGraphics) {
        val frame = serverTick / 20 % 4
        blitFrame(graphics, CLEF, 88, 60, 64, 32, frame * 32, 64, 128)
    }

    /**
     * Centres the text horizontally at 1.25x scale and draws a black copy one pixel right and down
     * as a shadow.
     */
    private fun drawResultText(graphics: GuiGraphics, translationKey: String) {
        val text = Component.translatable(translationKey).visualOrderText
        // font.width returns the unscaled width, so it is multiplied by the scale before centring.
        val x = (SCREEN_SPEC.contentWidth - font.width(text) * RESULT_TEXT_SCALE) / 2f
        graphics.pose().pushPose()
        graphics.pose().translate(x, RESULT_TEXT_Y.toFloat(), 0f)
        graphics.pose().scale(RESULT_TEXT_SCALE, RESULT_TEXT_SCALE, 1f)
        graphics.drawString(font, text, 1, 1, RESULT_TEXT_SHADOW_COLOR, false)
        graphics.drawString(font, text, 0, 0, RESULT_TEXT_COLOR, false)
        graphics.pose().popPose()
    }

    /**
     * The world is 800 px wide: the end piece covers 0..40, repeated 32 px fill tiles cover
     * 40..760, and the start piece covers 760..800.
     */
    private fun drawRaceBackground(graphics: GuiGraphics, camera: Int) {
        drawWorldSegment(graphics, RACE_BG_END, 0, RACE_BG_END_WIDTH, camera)
        val fillStart = RACE_BG_END_WIDTH
        val fillEnd = RACE_WORLD_WIDTH - RACE_BG_START_WIDTH
        // floorDiv snaps the first tile to the 40 + 32k grid at or left of the camera, including
        // when camera is below 40. For example, camera 100 gives floorDiv(60, 32) = 1, so tiles
        // start at x 72.
        var x = fillStart + Math.floorDiv(camera - fillStart, RACE_BG_FILL_WIDTH) * RACE_BG_FILL_WIDTH
        while (x < camera + SCREEN_SPEC.contentWidth && x < fillEnd) {
            drawWorldSegment(graphics, RACE_BG_FILL, x, RACE_BG_FILL_WIDTH, camera, fillStart, fillEnd)
            x += RACE_BG_FILL_WIDTH
        }
        drawWorldSegment(graphics, RACE_BG_START, fillEnd, RACE_BG_START_WIDTH, camera)
    }

    /**
     * Blits only the part of a world-space segment that lies inside both the camera window and an
     * optional clip range. The texture offset follows the cut, so the image does not shift.
     */
    private fun drawWorldSegment(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        worldStart: Int,
        width: Int,
        camera: Int,
        clipStart: Int = worldStart,
        clipEnd: Int = worldStart + width,
    ) {
        // For example, a tile at world 72 with width 32 and camera 100 gives visibleStart 100 and
        // visibleEnd 104. That draws 4 px at screen x 0 from texture offset 28.
        val visibleStart = max(worldStart, max(clipStart, camera))
        val visibleEnd = min(worldStart + width, min(clipEnd, camera + SCREEN_SPEC.contentWidth))
        val visibleWidth = visibleEnd - visibleStart
        if (visibleWidth <= 0) return
        val textureOffset = visibleStart - worldStart
        val drawX = visibleStart - camera
        graphics.blit(
            texture,
            drawX,
            0,
            textureOffset.toFloat(),
            0f,
            visibleWidth,
            SCREEN_SPEC.contentHeight,
            width,
            SCREEN_SPEC.contentHeight,
        )
    }

    /**
     * Scrolls the camera in proportion to the lowest rendered x among racers. Every SPECIES_FEEBAS
     * racer is excluded, and if all are excluded the fallback of 784 pins the camera to
     * MAX_CAMERA_X.
     */
    private fun raceCameraX(partialTick: Float): Int {
        val leadingRacerX = species.indices
            .filter { species[it] != SPECIES_FEEBAS }
            .map { renderedRacerX(it, partialTick) }
            .minOrNull()
            ?.toDouble()
            ?: 784.0
        // Maps x from 16 to 784 onto 0..1. For example, x 400 gives 384 / 768 = 0.5, putting the
        // camera at half of MAX_CAMERA_X. Any x of 16 or less gives 0.
        val progress = ((leadingRacerX - 16) / 768.0).coerceIn(0.0, 1.0)
        return (progress * MAX_CAMERA_X).toInt().coerceIn(0, MAX_CAMERA_X)
    }

    /**
     * Picks a frame layout by species and draws the sprite centred on the racer's interpolated x,
     * shifted by the camera, in its own row.
     */
    private fun drawRacer(graphics: GuiGraphics, index: Int, camera: Int, partialTick: Float) {
        val speciesId = species[index]
        val texture = owTexture(speciesId, shiny[index])
        val centerX = renderedRacerX(index, partialTick) - camera
        val centerY = raceCenterY(index, speciesId)
        val moving = phase == DerbyController.PHASE_RACING || phase == DerbyController.PHASE_RESULT
        when {
            // 32x32 frames from a 32x96 sheet, cycling through three frames every 5 server ticks,
            // but only in the racing and result phases.
            speciesId < SPECIES_RATTATA || speciesId == SPECIES_RAPIDASH -> {
                val frame = if (moving) serverTick / 5 % 3 else 0
                blitFrame(graphics, texture, centerX - 16, centerY - 16, 32, 32, frame * 32, 32, 96)
            }
            // SPECIES_FEEBAS alternates between two 16 px rows every 20 server ticks in every race
            // phase, even when not moving.
            speciesId == SPECIES_FEEBAS -> {
                val frame = serverTick / 20 % 2
                blitFrame(graphics, texture, centerX - 16, centerY - 8, 32, 16, frame * 16, 32, 32)
            }
            else -> {
                val frame = if (moving) serverTick / 5 % 2 else 0
                // Other species alternate between two 16 px rows every 5 server ticks while
                // moving, and hold frame 0 otherwise.
                blitFrame(graphics, texture, centerX - 16, centerY - 8, 32, 16, frame * 16, 32, 32)
            }
        }
    }

    /**
     * The blinking 16x16 marker follows the selected racer's x. Its row y is 40 + 16 * row,
     * independent of species.
     */
    private fun drawCursor(graphics: GuiGraphics, camera: Int, partialTick: Float) {
        val row = selectedRacer.coerceIn(0, 5)
        val frame = uiAnimationFrame()
        val centerX = renderedRacerX(row, partialTick) - camera
        val centerY = 40 + row * 16
        blitFrame(graphics, SELECTION, centerX - 8, centerY - 8, 16, 16, frame * 16, 16, 32)
    }

    /**
     * Linearly interpolates between the last two packets. For example, previous 78_400, current
     * 78_000 and partialTick 0.5 give 78_200 / 100 = 782 px.
     */
    private fun renderedRacerX(index: Int, partialTick: Float): Int {
        val current = racerX.getOrElse(index) { 78_400 }
        // If the previous list lacks this index, current is used as the start, which means no
        // movement.
        val previous = previousRacerX.getOrElse(index) { current }
        val amount = partialTick.coerceIn(0f, 1f)
        // Server positions are in hundredths of a pixel
        return ((previous + (current - previous) * amount) / 100f).roundToInt()
    }

    private fun drawArrow(graphics: GuiGraphics, texture: ResourceLocation, centerX: Int, centerY: Int) {
        val frame = uiAnimationFrame()
        blitFrame(graphics, texture, centerX - 8, centerY - 8, 16, 16, frame * 16, 16, 32)
    }

    private fun drawP10(graphics: GuiGraphics) {
        val frame = uiAnimationFrame()
        blitFrame(graphics, BET_10_TEXTURE, 156, 72, 32, 16, frame * 16, 32, 32)
    }

    /**
     * Converts client ticks to a 0/1 blink frame. Ticks 0..6 give 0 (6 * 3 / 20 = 0), ticks 7..13
     * give 1, and tick 14 gives 42 / 20 = 2, which wraps back to 0.
     */
    private fun uiAnimationFrame(): Int = localTick * GBA_FRAMES_PER_TICK / UI_ANIMATION_FRAME_TICKS % 2

    /**
     * For example, 100 ticks shows 3, 61..90 shows 2, 31..60 shows 1 and 1..30 shows GO. Zero or
     * negative shows nothing.
     */
    private fun countdownTexture(): ResourceLocation? = when {
        countdownTicks > 90 -> COUNTDOWN_3
        countdownTicks > 60 -> COUNTDOWN_2
        countdownTicks > 30 -> COUNTDOWN_1
        countdownTicks > 0 -> COUNTDOWN_GO
        else -> null
    }

    /**
     * Draws a fixed number of digits from a vertical 8x160 strip of 16 px glyphs. centerX is the
     * centre of the first digit.
     */
    private fun drawDigits(
        graphics: GuiGraphics,
        value: Int,
        centerX: Int,
        centerY: Int,
        digits: Int,
        texture: ResourceLocation,
        step: Int = 8,
    ) {
        // Clamps to 0..9999, zero-pads and keeps the last `digits` characters. For example, 42
        // with 4 digits gives "0042", and 12345 becomes 9999.
        val text = value.coerceIn(0, 9_999).toString().padStart(digits, '0').takeLast(digits)
        text.forEachIndexed { index, char ->
            val digit = char.digitToIntOrNull() ?: 0
            graphics.blit(
                texture,
                centerX - 4 + index * step,
                centerY - 8,
                0f,
                (digit * 16).toFloat(),
                8,
                16,
                8,
                160,
            )
        }
    }

    private fun drawLabel(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int = NICKNAME_COLOR) {
        graphics.drawString(font, text, x, y, color, false)
    }

    /**
     * The index is clamped again here because drawNickname is reached from both menuPosition and
     * selectedRacer.
     */
    private fun drawNickname(graphics: GuiGraphics, index: Int, color: Int = NICKNAME_COLOR) {
        val name = names[index.coerceIn(0, 5)]
        drawLabel(graphics, name, 50, 45, color)
    }

    /**
     * Uses integer halves, so an odd width or height places the image one pixel toward the
     * top-left.
     */
    private fun centerBlit(graphics: GuiGraphics, texture: ResourceLocation, centerX: Int, centerY: Int, width: Int, height: Int) {
        graphics.blit(texture, centerX - width / 2, centerY - height / 2, 0f, 0f, width, height, width, height)
    }

    /**
     * Draws one frame of a sprite sheet at vertical offset v. The u offset is always 0, so frames
     * are stacked vertically.
     */
    private fun blitFrame(
        graphics: GuiGraphics,
        texture: ResourceLocation,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        v: Int,
        textureWidth: Int,
        textureHeight: Int,
    ) {
        graphics.blit(texture, x, y, 0f, v.toFloat(), width, height, textureWidth, textureHeight)
    }

    /**
     * The y centre of the front sprite in the select and bet views. Only SPECIES_RATTATA and
     * SPECIES_RAPIDASH differ from 96.
     */
    private fun frontCenterY(species: Int): Int = when (species) {
        SPECIES_RATTATA -> 100
        SPECIES_RAPIDASH -> 88
        else -> 96
    }

    /**
     * Rows are 16 px apart. 32 px sprites use base 48 and 16 px sprites use base 56, so both have
     * their bottom edge at 64 + 16 * index.
     */
    private fun raceCenterY(index: Int, species: Int): Int {
        val base = if (species >= SPECIES_RATTATA && species != SPECIES_RAPIDASH) 56 else 48
        return base + index * 16
    }

    private fun speciesNameTexture(species: Int): ResourceLocation = texture("species_name/${speciesKey(species)}.png")

    /**
     * Condition 0..4 maps to files 1..5. Values outside that range reuse the nearest end.
     */
    private fun conditionTexture(condition: Int): ResourceLocation = texture("condition/condition_${condition.coerceIn(0, 4) + 1}.png")

    /**
     * Payout ids are already 1-based, so values are clamped to 1..7 with no offset.
     */
    private fun payoutTexture(payoutId: Int): ResourceLocation = texture("payout/payout_${payoutId.coerceIn(1, 7)}.png")

    private fun uiTexture(index: Int): ResourceLocation = texture("pokemon_ui/ui_${index.coerceIn(0, 5) + 1}.png")

    private fun frontTexture(species: Int, shiny: Boolean): ResourceLocation =
        texture("pokemon/${speciesKey(species)}_front${if (shiny) "_shiny" else ""}.png")

    private fun owTexture(species: Int, shiny: Boolean): ResourceLocation =
        texture("pokemon/${speciesKey(species)}_ow${if (shiny) "_shiny" else ""}.png")

    /**
     * Any id that is not one of the three named constants uses the "ponyta" assets.
     */
    private fun speciesKey(species: Int): String = when (species) {
        SPECIES_RATTATA -> "rattata"
        SPECIES_RAPIDASH -> "rapidash"
        SPECIES_FEEBAS -> "feebas"
        else -> "ponyta"
    }

    private fun toLogicalX(screenX: Int): Int = viewport.toLogicalX(screenX)

    private fun toLogicalY(screenY: Int): Int = viewport.toLogicalY(screenY)

    /**
     * Half-open bounds: x must satisfy x <= mouseX < x + width, and the same holds for y.
     */
    private fun inRect(mouseX: Int, mouseY: Int, x: Int, y: Int, width: Int, height: Int): Boolean =
        mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height

    /**
     * Second lock check, so even direct callers cannot send movement or confirm during the race.
     * Quit always goes through.
     */
    private fun sendAction(action: Int, value: Int = 0) {
        if (raceLocked() && action != ACTION_QUIT) return
        NetworkManager.sendToServer(DerbyActionPacket(action, value))
    }

    /**
     * Covers every phase from the race delay through the result. Only select and bet accept input.
     */
    private fun raceLocked(): Boolean = phase == DerbyController.PHASE_RACE_DELAY ||
        phase == DerbyController.PHASE_COUNTDOWN ||
        phase == DerbyController.PHASE_RACING ||
        phase == DerbyController.PHASE_RESULT

    /**
     * Builds exactly six entries. Missing indices, and null elements, become the fallback.
     */
    private fun <T> List<T>.padSix(fallback: T): List<T> = List(6) { getOrNull(it) ?: fallback }

    /**
     * Reuses the current dialog when the keys are the same, and restarts its visibility window
     * either way.
     */
    private fun showDialog(
        textKeys: List<String>,
        bodyComponents: List<Component>? = null,
    ) {
        if (textKeys != dialogTextKeys || activeDialog == null) {
            dialogTextKeys = textKeys
            activeDialog = ArcadeDialog(
                centerX = 120,
                centerY = 80,
                width = 160,
                height = 88,
                titleKey = null,
                bodyKeys = textKeys,
                bodyComponents = bodyComponents,
                onClose = { dialogDismissed = true },
            )
        }
        // Resetting the shown tick and the dismissed flag makes a repeated message show the dialog
        // for a fresh 80 ticks.
        dialogShownTick = localTick
        dialogDismissed = false
    }

    /**
     * Visible until closed through onClose or until 80 client ticks pass since showDialog,
     * whichever comes first.
     */
    private fun shouldShowDialog(): Boolean = !dialogDismissed && localTick - dialogShownTick < DIALOG_VISIBLE_TICKS && activeDialog != null

    companion object {
        private fun texture(fileName: String): ResourceLocation = SCREEN_SPEC.texture(fileName)

        /**
         * Action codes carried in DerbyActionPacket. ACTION_QUIT is the only one that passes the
         * race lock.
         */
        private const val ACTION_A = 0
        private const val ACTION_B = 1
        private const val ACTION_LEFT = 2
        private const val ACTION_RIGHT = 3
        private const val ACTION_UP = 4
        private const val ACTION_DOWN = 5
        private const val ACTION_QUIT = 6
        /**
         * Species ids compared with the values in packet.species. Lower ids fall into the default
         * sprite layout in drawRacer.
         */
        private const val SPECIES_RATTATA = 5
        private const val SPECIES_RAPIDASH = 6
        private const val SPECIES_FEEBAS = 7
        private const val BGM_VOLUME = 0.45f
        /**
         * Checked first in updateBgm, so no track is played while this is false.
         */
        private const val BACKGROUND_MUSIC_ENABLED = false
        private const val DERBY_BET_STEP = 10
        /**
         * Logical-pixel hit rectangles for the clickable areas of the select and bet views.
         */
        private const val SELECT_LEFT_X = 24
        private const val SELECT_RIGHT_X = 88
        private const val SELECT_ARROW_Y = 80
        private const val ARROW_HIT_SIZE = 24
        private const val BOTTOM_ACTION_Y = 140
        private const val BOTTOM_ACTION_HEIGHT = 18
        private const val BOTTOM_BET_X = 118
        private const val BOTTOM_BET_WIDTH = 52
        private const val BOTTOM_CANCEL_X = 174
        private const val BOTTOM_CANCEL_WIDTH = 58

        private const val BET_UP_X = 156
        private const val BET_UP_Y = 72
        private const val BET_DOWN_X = 156
        private const val BET_DOWN_Y = 80
        private const val BET_ARROW_WIDTH = 8
        private const val BET_ARROW_HEIGHT = 8
        private const val RACE_WORLD_WIDTH = 800
        private const val DIALOG_VISIBLE_TICKS = 80
        private const val RESULT_TEXT_Y = 96
        private const val RESULT_TEXT_SCALE = 1.25f
        private const val RESULT_TEXT_COLOR = 0xFFFFFFFF.toInt()
        private const val RESULT_TEXT_SHADOW_COLOR = 0xFF000000.toInt()
        private const val RACE_BG_END_WIDTH = 40
        private const val RACE_BG_FILL_WIDTH = 32
        private const val RACE_BG_START_WIDTH = 40
        /**
         * Used together with the next constant in uiAnimationFrame: ticks * 3 / 20 decides when
         * the blink frame flips.
         */
        private const val GBA_FRAMES_PER_TICK = 3
        private const val UI_ANIMATION_FRAME_TICKS = 20
        private const val NICKNAME_COLOR = 0xFF500878.toInt()
        private const val BET_NICKNAME_COLOR = 0xFF871919.toInt()

        private const val DERBY_RESULT_WIN_KEY = "text.cobblemonminigames.derby.result.win"
        private const val DERBY_RESULT_LOSE_KEY = "text.cobblemonminigames.derby.result.lose"

        private val NO_COINS_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.derby.no_coins.1",
            "text.cobblemonminigames.derby.no_coins.2",
        )
        private val NO_BET_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.derby.no_bet.1",
            "text.cobblemonminigames.derby.no_bet.2",
        )

        private val BET_SLIP_TEXTURE = texture("bet_slip_background.png")
        private val BET_SLIP_SELECTED_TEXTURE = texture("bet_slip_background_selected.png")
        /**
         * The largest camera offset at which the view's right edge reaches the end of the 800 px
         * world.
         */
        private val MAX_CAMERA_X = RACE_WORLD_WIDTH - SCREEN_SPEC.contentWidth
        private val RACE_BG_END = texture("race_background_end.png")
        private val RACE_BG_FILL = texture("race_background_fill.png")
        private val RACE_BG_START = texture("race_background_start.png")
        private val ARROW_LEFT = texture("arrow_left.png")
        private val ARROW_RIGHT = texture("arrow_right.png")
        private val CREDIT_ICON = texture("credit.png")
        private val CREDIT_ICON_RED = texture("credit_red.png")
        private val DIGITS = texture("digits.png")
        private val SECONDARY_DIGITS_TEXTURE = texture("digits_secondary.png")
        private val BET_10_TEXTURE = texture("bet_10.png")
        private val SELECTION = texture("selection.png")
        private val CLEF = texture("clef.png")
        private val COUNTDOWN_3 = texture("countdown/countdown_3.png")
        private val COUNTDOWN_2 = texture("countdown/countdown_2.png")
        private val COUNTDOWN_1 = texture("countdown/countdown_1.png")
        private val COUNTDOWN_GO = texture("countdown/go.png")
    }
}
