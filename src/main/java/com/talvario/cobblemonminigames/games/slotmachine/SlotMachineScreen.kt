/*
 * Runs the client side of a slot machine whose outcomes and balances arrive from the server in
 * SlotMachineStatePacket, while reel motion, stop animations, sounds and the coin tally are played
 * out locally. applyState copies each packet into fields and compares it with the previous state.
 * From that it starts per-reel settle or shake animations, queues the win sound, the payout tally
 * and the input lock, and restarts scene timers when the scene key changes. tick advances
 * tickCounter, the single clock that every timestamp array and sceneStartTick is measured against.
 * On each tick it finishes settling, fires queued sounds, counts the prize into the shown balance
 * and drives the Reel Time cues and auto-complete message. Input from clicks and keys flows
 * through sendAction, which drops actions the current state forbids before sending a
 * SlotMachineActionPacket.
 */
package com.talvario.cobblemonminigames.games.slotmachine

import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeNotificationManager
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.slotmachine.debug.SlotMachineDebugOverlay
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineActionPacket
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineStatePacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.cobblemon.mod.common.api.gui.blitk
import dev.architectury.networking.NetworkManager
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * Sprite-backed Game Corner slot machine. The server owns spin outcomes; this
 * screen animates the returned reels.
 */
@OnlyIn(Dist.CLIENT)
class SlotMachineScreen : Screen(Component.translatable("text.cobblemonminigames.slot.title")) {
    /**
     * Server balance, replaced by every applyState; the panel shows displayCoins instead, which
     * trails this during a payout.
     */
    private var coins = 50L
    /**
     * Coin cost copied from packet.cost; blockedByNoCoins compares the balance against it before
     * allowing another bet step.
     */
    private var coinToPlay = 1
    private var bet = 0
    private var score = 0
    private var spinning = false
    private var infoOpen = false
    /**
     * Bit n (1 shl n) is set once reel n has stopped; reels stop left to right, so the lowest
     * clear bit is the next reel to stop.
     */
    private var stoppedMask = 0
    /**
     * Bits 1, 2, 4, 8 and 16 select the top, middle, bottom, NW-SE and NE-SW line overlays in
     * drawLineHighlights.
     */
    private var lineMask = 0
    /**
     * Drives both the bolt meter and the row of REEL_TIME_TRIGGER_ODDS used for the debug
     * probability; both clamp it to 0..16.
     */
    private var pikaPowerBolts = 0
    private var reelTimeActive = false
    /**
     * Zero selects the failure timeline (explosion, broken machine); any positive value selects
     * the success timeline and the number the Reel Time reel lands on.
     */
    private var reelTimeDraw = 0
    private var reelTimeSpinsLeft = 0
    /**
     * Server-side age of the current Reel Time scene; refreshScene back-dates sceneStartTick by it
     * so a reopened or resynced scene resumes mid-animation.
     */
    private var reelTimeSceneTicks = 0
    /**
     * Pixels the tape moves per displayed spin tick; applyState clamps it to 2..8, and it also
     * sets how fast settle and pending-stop moves travel.
     */
    private var reelSpeedPixels = 8
    private var message = "INSERT BET"
    /**
     * Local clock incremented once per tick(); every start/end tick array and sceneStartTick is
     * compared against it.
     */
    private var tickCounter = 0
    /**
     * Tick at which the current scene key began; scene animations use tickCounter minus this as
     * their age.
     */
    private var sceneStartTick = 0
    /**
     * Server spin age from the last sync and the local tick it arrived on; displayedSpinTicks
     * extrapolates from the pair.
     */
    private var syncedSpinTicks = 0
    private var syncedAtTick = 0
    /**
     * Key that refreshScene last saw; any difference from sceneKey() restarts the scene clock and
     * rearms the Reel Time cue flags.
     */
    private var lastSceneKey = ""
    private var reels = intArrayOf(0, 0, 0)
    /**
     * Server rest positions per reel; restTapeOffset turns each into the tape offset the reel is
     * drawn at when not animating.
     */
    private var reelPositions = intArrayOf(0, 0, 0)
    /**
     * Per-reel turn count from the server; picks the stop-shock size and whether a small backwards
     * correction becomes a shake in place.
     */
    private var reelExtraTurns = intArrayOf(0, 0, 0)
    /**
     * Holds the logical-to-screen origin and scale; computeScale refreshes it from the current
     * window size before drawing or hit-testing.
     */
    private val viewport = SCREEN_SPEC.createViewport()
    /**
     * Reads the live bolt count and trigger odds through the lambdas, and sends its own actions
     * straight to the server with value 0, bypassing sendAction's gates.
     */
    private val debugOverlay = SlotMachineDebugOverlay(
        { pikaPowerBolts },
        ::reelTimeTriggerProbabilityPercent,
        { action -> NetworkManager.sendToServer(SlotMachineActionPacket(action, 0)) },
    )
    /**
     * Ensures ACTION_REEL_TIME_COMPLETE is sent once per scene; refreshScene clears it when the
     * scene key changes.
     */
    private var autoReelTimeCompleteSent = false
    /**
     * Cue flags that keep each Reel Time sound and the music stop to a single firing per scene;
     * cleared by refreshScene, preset by restoreReelTimeAudioTimeline.
     */
    private var reelTimeExplosionPlayed = false
    private var reelTimeReactionSoundPlayed = false
    private var reelTimeMusicStopped = false
    /**
     * Starts one full visibility window in the past, so at tickCounter 0 the difference is exactly
     * 80, noCoinsExpired is true and the dialog starts hidden.
     */
    private var noCoinsShownTick = -NO_COINS_VISIBLE_TICKS
    private var noCoinsDismissed = false
    /**
     * Set when the server sends QUIT, so removed() does not echo a quit action back for a close
     * the server already ordered.
     */
    private var closingFromServer = false

    // Win sound queued when a spin ends on a winning payline; played once the reels settle.
    private var winFeedbackPending = false

    // Locks betting and stopping input for a short time after a result is shown.
    private var resultLockArmed = false
    /**
     * Tick before which betting and stopping stay locked; -1 means no timed lock.
     */
    private var resultLockUntilTick = -1

    // Displayed balance and prize: after a winning spin they hold the pre-win values
    // until the reels settle, then the prize is tallied into the balance.
    private var displayCoins = 50L
    private var displayScore = 0
    /**
     * payoutPending waits for the reels to settle, then payoutCounting moves payoutStep coins per
     * tick from displayScore into displayCoins.
     */
    private var payoutPending = false
    private var payoutCounting = false
    private var payoutStep = 1
    /**
     * Currently looping music instance and the sound location it plays, so updateBgm can tell
     * whether the wanted track is already running.
     */
    private var bgm: SimpleSoundInstance? = null
    private var bgmTrack: ResourceLocation? = null
    /**
     * Settle animation per reel: the offset it starts from, pixels to travel, and start/end ticks;
     * an end tick of -1 means no settle is running.
     */
    private val settlingStartOffsets = IntArray(3)
    private val settlingDistances = IntArray(3)
    private val settlingStartTicks = IntArray(3) { -1 }
    private val settlingEndTicks = IntArray(3) { -1 }
    /**
     * Tick each reel's stop shake began (-1 for none) and the starting pixel amplitude that
     * reelShockOffset halves over time.
     */
    private val reelShakeStartTicks = IntArray(3) { -1 }
    private val reelShakeMagnitudes = IntArray(3)
    /**
     * Locally predicted stop per reel after pressing A: start and target tape offsets and
     * start/end ticks. An end tick of -1 means inactive, and only applyState clears it, so the
     * reel holds at its target until the server reports the stop.
     */
    private val pendingStopStartOffsets = IntArray(3)
    private val pendingStopTargetOffsets = IntArray(3)
    private val pendingStopStartTicks = IntArray(3) { -1 }
    private val pendingStopEndTicks = IntArray(3) { -1 }

    /**
     * Built on first use; closing it sets noCoinsDismissed, which hides it until showNoCoins
     * rearms it.
     */
    private val noCoinsDialog by lazy {
        ArcadeDialog(
            centerX = 120,
            centerY = 80,
            width = 160,
            height = 88,
            null,
            bodyKeys = emptyList(),
            onClose = { noCoinsDismissed = true },
            bodyComponents = noCoinsDialogLines(NO_COINS_TEXT_KEYS, 1)
        )
    }

    /**
     * Starts the music for the initial state as soon as the screen has a Minecraft instance.
     */
    override fun init() {
        super.init()
        updateBgm()
    }

    /**
     * Wraps the event as a looping music instance at BGM_VOLUME through ArcadeSoundClient.
     */
    private fun loopInstance(event: SoundEvent): SimpleSoundInstance {
        return ArcadeSoundClient.loopMusic(event, BGM_VOLUME)
    }

    /**
     * Chooses the track for the current state and starts, keeps or stops the loop; called on init,
     * every tick and after each packet. With GAME_CORNER_MUSIC_ENABLED false, nothing plays
     * outside Reel Time and any leftover loop is stopped.
     */
    private fun updateBgm() {
        val sm = minecraft?.soundManager ?: return
        val wanted: SoundEvent? = when {
            reelTimeActive && REEL_TIME_MUSIC_ENABLED -> ModSounds.SLOT_REEL_TIME.get()
            GAME_CORNER_MUSIC_ENABLED -> ModSounds.SLOT_GAME_CORNER.get()
            else -> null
        }
        // Once a Reel Time cue has stopped the music, this keeps the per-tick call from restarting
        // it for the rest of the scene.
        if (wanted == null || reelTimeActive && reelTimeMusicStopped) {
            bgm?.let { sm.stop(it) }
            bgm = null
            bgmTrack = null
            return
        }
        val cur = bgm
        // Same track still audible: leave it, so the loop is not restarted every tick; if the
        // sound manager has ended it, it is replaced below.
        if (bgmTrack == wanted.location && cur != null && sm.isActive(cur)) return
        cur?.let { sm.stop(it) }
        loopInstance(wanted).also { bgm = it }.also { bgmTrack = wanted.location }.also { sm.play(it) }
    }

    /**
     * Stops the music once for the scene and records that in reelTimeMusicStopped, which updateBgm
     * then honours.
     */
    private fun stopReelTimeMusic() {
        if (reelTimeMusicStopped) return
        reelTimeMusicStopped = true
        val sm = minecraft?.soundManager ?: return
        bgm?.let { sm.stop(it) }
        bgm = null
        bgmTrack = null
    }

    /**
     * Applies one server snapshot. A QUIT message closes the screen. Otherwise every field is
     * replaced, and the transition from the previous state decides which reels settle or shake,
     * and whether a win sound, payout tally or input lock is queued.
     */
    fun applyState(packet: SlotMachineStatePacket) {
        if (packet.message == "QUIT") {
            // Flag set before setScreen(null), because setScreen triggers removed(), which would
            // otherwise send a quit action.
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }
        val previousSpinning = this.spinning
        val previousStoppedMask = this.stoppedMask
        // Captured before any field changes so a newly stopped reel settles from exactly where it
        // is drawn right now, including any spin or pending-stop motion.
        val previousTapeOffsets = IntArray(3) { reel -> reelTapeOffset(reel, allowAnimation = true) }
        this.coins = packet.coins
        this.coinToPlay = packet.cost
        this.bet = packet.bet
        this.score = packet.score
        this.spinning = packet.spinning
        this.infoOpen = packet.infoOpen
        this.stoppedMask = packet.stoppedMask
        this.lineMask = packet.lineMask
        this.pikaPowerBolts = packet.pikaPowerBolts
        this.reelTimeActive = packet.reelTimeActive
        this.reelTimeDraw = packet.reelTimeDraw
        this.reelTimeSpinsLeft = packet.reelTimeSpinsLeft
        this.reelTimeSceneTicks = packet.reelTimeSceneTicks
        this.reelSpeedPixels = packet.reelSpeedPixels.coerceIn(REEL_QUARTER_SPEED_PIXELS, REEL_NORMAL_SPEED_PIXELS)
        // Resyncs the spin clock only while spinning; a stopped packet leaves the old sync values,
        // which reelTapeOffset ignores for stopped reels.
        if (spinning) applyReelSync(packet.spinElapsedTicks)
        this.message = packet.message
        // Missing entries fall back to CHERRY.
        this.reels = IntArray(3) { i -> packet.reels.getOrElse(i) { EmeraldSlotSymbol.CHERRY.ordinal } }
        this.reelPositions = IntArray(3) { i -> packet.reelPositions.getOrElse(i) { 0 } }
        // Outside a payout the displayed numbers follow the server immediately.
        this.reelExtraTurns = IntArray(3) { i -> packet.reelExtraTurns.getOrElse(i) { 0 } }
        // While a prize waits for the reels or the tally runs, the display values are owned by
        // tick(); overwriting them here would jump the counter to the final balance.
        if (!payoutCounting && !payoutPending) {
            displayCoins = coins
            displayScore = score
        }
        for (reel in 0 until 3) {
            // Infix and binds tighter than ==, so this is true only for a reel whose stop bit was
            // clear before this packet and is set in it.
            val packetShowsStopped = previousStoppedMask and (1 shl reel) == 0 && this.stoppedMask and (1 shl reel) != 0
            if (previousSpinning && packetShowsStopped) {
                // The server's stop replaces the locally predicted one, which also releases the
                // anyPendingStop block on further A presses.
                pendingStopEndTicks[reel] = -1
                val authoritativeOffset = restTapeOffset(this.reelPositions[reel])
                val previousOffset = previousTapeOffsets[reel]
                val settlingDistance = authoritativeSettlingDistance(
                    previousOffset,
                    authoritativeOffset,
                    this.reelExtraTurns[reel],
                )
                // The shake size is chosen now, but the shake starts either immediately (no
                // travel) or when clearExpiredSettling sees the settle end.
                reelShakeMagnitudes[reel] = reelStopShock(this.reelExtraTurns[reel])
                reelShakeStartTicks[reel] = -1
                if (settlingDistance > 0) {
                    settlingStartOffsets[reel] = previousOffset
                    settlingDistances[reel] = settlingDistance
                    settlingStartTicks[reel] = tickCounter
                    // A settle lasts as many ticks as the spin speed needs for the distance: 30
                    // pixels at speed 8 takes 4 ticks.
                    settlingEndTicks[reel] = tickCounter + settlingDurationTicks(settlingDistance)
                } else {
                    settlingEndTicks[reel] = -1
                    reelShakeStartTicks[reel] = tickCounter
                }
            } else if (!spinning && this.score == 0 && this.message != "LOSE") {
                settlingEndTicks[reel] = -1
                pendingStopEndTicks[reel] = -1
                reelShakeStartTicks[reel] = -1
            }
        }
        // A new spin drops any unplayed win sound and clears both result locks from the previous
        // round.
        if (spinning) {
            winFeedbackPending = false
            resultLockArmed = false
            resultLockUntilTick = -1
        } else if (previousSpinning) {
            if (this.lineMask != 0) winFeedbackPending = true
            if (this.score > 0 || this.message == "LOSE") resultLockArmed = true
            if (this.score > 0) {
                payoutPending = true
                // Rewinds the shown balance to its pre-win value for the tally: coins 150 with
                // score 100 shows 50, then counts up to 150. The clamp keeps the display from
                // going negative.
                displayCoins = (this.coins - this.score).coerceAtLeast(0L)
                displayScore = this.score
            }
        }
        // refreshScene may reset the Reel Time cue flags on a new key, so
        // restoreReelTimeAudioTimeline must run after it to re-mark cues the scene has already
        // passed.
        refreshScene()
        restoreReelTimeAudioTimeline()
        updateBgm()
    }

    /**
     * When a Reel Time scene is joined after its cue ticks, this marks the explosion, reaction and
     * music stop as done. That stops tick() replaying them and stops updateBgm restarting the
     * music.
     */
    private fun restoreReelTimeAudioTimeline() {
        if (!reelTimeActive) return
        if (reelTimeDraw == 0 && reelTimeSceneTicks >= REEL_TIME_EXPLOSION_TICK) {
            reelTimeExplosionPlayed = true
            reelTimeReactionSoundPlayed = true
            reelTimeMusicStopped = true
        } else if (reelTimeDraw > 0 && reelTimeSceneTicks >= REEL_TIME_REACTION_TICK) {
            reelTimeReactionSoundPlayed = true
            reelTimeMusicStopped = true
        }
    }

    /**
     * On a scene key change, restarts the scene clock and rearms the per-scene cue flags. During
     * Reel Time the start is back-dated: with reelTimeSceneTicks 100 at tickCounter 500,
     * sceneStartTick becomes 400, so the scene reads as 100 ticks old.
     */
    private fun refreshScene() {
        val key = sceneKey()
        if (key != lastSceneKey) {
            lastSceneKey = key
            sceneStartTick = if (reelTimeActive) {
                tickCounter - reelTimeSceneTicks.coerceAtLeast(0)
            } else {
                tickCounter
            }
            autoReelTimeCompleteSent = false
            reelTimeExplosionPlayed = false
            reelTimeReactionSoundPlayed = false
            reelTimeMusicStopped = false
        }
    }

    /**
     * Advances the clock, then settles animation state before anything tests reelsSettled, so
     * sounds, payout and locks all see this tick's reel state.
     */
    override fun tick() {
        tickCounter++
        clearExpiredSettling()
        updateBgm()
        if (winFeedbackPending && reelsSettled()) {
            winFeedbackPending = false
            // A score of 90 or more plays the jackpot sound instead of the normal win sound.
            ArcadeSoundClient.playUi(
                if (score >= 90) ModSounds.SLOT_JACKPOT.get() else ModSounds.SLOT_WIN.get()
            )
        }
        if (payoutPending && reelsSettled()) {
            // Reels done: start counting the prize bill into the balance.
            payoutPending = false
            payoutCounting = true
            // Step is the prize divided by 25, rounded up, so the tally finishes in at most 25
            // ticks: a 100-coin prize moves 4 per tick for 25 ticks, and a 10-coin prize moves 1
            // per tick for 10 ticks.
            payoutStep = ((displayScore + PAYOUT_TALLY_TICKS - 1) / PAYOUT_TALLY_TICKS).coerceAtLeast(1)
        }
        if (payoutCounting) {
            val step = payoutStep
            displayScore -= step
            displayCoins += step.toLong()
            ArcadeSoundClient.playUi(ModSounds.SLOT_PAYOUT_TICK.get())
            // The rounded-up step can overshoot: 101 at step 5 reaches -4 on the 21st tick. The
            // values are therefore snapped to 0 and the real balance.
            if (displayScore <= 0) {
                displayScore = 0
                displayCoins = coins
                payoutCounting = false
                // Brief hold so the post-payout state is visibly registered
                // before input unlocks.
                resultLockUntilTick = tickCounter + PAYOUT_HOLD_TICKS
            }
        }
        // Runs in the same tick that the payout starts, so a win moves from resultLockArmed to
        // payoutCounting with no unlocked gap. Only a losing result gets the fixed 40-tick lock
        // here; wins get the hold set when the tally ends.
        if (resultLockArmed && reelsSettled()) {
            resultLockArmed = false
            if (score <= 0) resultLockUntilTick = tickCounter + RESULT_LOCK_TICKS
        }
        refreshScene()
        // Reel Time cues keyed to the scene age. On failure (draw 0) the explosion plays at tick
        // 186 with the reaction sound, if not already played. On success the win sound plays at
        // tick 230. Both stop the music.
        if (reelTimeActive) {
            val sceneTicks = (tickCounter - sceneStartTick).coerceAtLeast(0)
            if (reelTimeDraw == 0 && !reelTimeExplosionPlayed && sceneTicks >= REEL_TIME_EXPLOSION_TICK) {
                reelTimeExplosionPlayed = true
                stopReelTimeMusic()
                ArcadeSoundClient.playUi(ModSounds.SLOT_EXPLOSION.get())
                if (!reelTimeReactionSoundPlayed) {
                    reelTimeReactionSoundPlayed = true
                    ArcadeSoundClient.playUi(ModSounds.SLOT_TOO_BAD.get())
                }
            }
            if (reelTimeDraw > 0 && !reelTimeReactionSoundPlayed
                && sceneTicks >= REEL_TIME_REACTION_TICK
            ) {
                reelTimeReactionSoundPlayed = true
                stopReelTimeMusic()
                ArcadeSoundClient.playUi(ModSounds.SLOT_WIN.get())
            }
            // Tells the server the scene finished, at tick 338 after a failure or 318 after a
            // success, passing the scene age.
            if (!autoReelTimeCompleteSent) {
                val completeTick = if (reelTimeDraw == 0) {
                    REEL_TIME_FAILURE_AUTO_CLOSE_TICK
                } else {
                    REEL_TIME_SUCCESS_AUTO_CLOSE_TICK
                }
                if (sceneTicks >= completeTick) {
                    autoReelTimeCompleteSent = true
                    sendAction(ACTION_REEL_TIME_COMPLETE, sceneTicks)
                }
            }
        }
    }

    /**
     * Refits the viewport to the current window size each call, so render and mouseClicked always
     * map coordinates with the same origin and scale.
     */
    private fun computeScale(): Float {
        SCREEN_SPEC.updateViewport(viewport, width, height)
        return viewport.scale
    }

    /**
     * Draws the content in logical coordinates by translating to the viewport origin and scaling;
     * only the debug overlay and notifications are drawn in raw screen space. The no-coins dialog
     * gets its own logical transform, after the notifications, and receives the mouse converted to
     * logical coordinates.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title)
        val scale = computeScale()
        val ox = viewport.originX
        val oy = viewport.originY
        graphics.pose().pushPose()
        graphics.pose().translate(ox.toFloat(), oy.toFloat(), 0f)
        graphics.pose().scale(scale, scale, 1f)
        if (infoOpen) {
            blitFull(graphics, INFO_PANEL_TEXTURE)
            drawInfoText(graphics)
            drawClickButton(graphics, INFO_BACK_BUTTON)
        } else {
            blitFull(graphics, MACHINE_TEXTURE)
            drawPikaPowerMeter(graphics)
            drawMachineLights(graphics)
            drawReels(graphics, ox, oy, scale)
            drawReelButtons(graphics)
            drawDigitalDisplay(graphics)
            drawPanelText(graphics)
            drawBottomButtons(graphics)
            if (reelTimeActive) drawReelTimeScene(graphics)
        }
        graphics.pose().popPose()
        debugOverlay.render(graphics, font, viewport)
        ArcadeNotificationManager.render(graphics, width, partialTick)
        if (!infoOpen && shouldShowNoCoinsWindow()) {
            graphics.pose().pushPose()
            graphics.pose().translate(ox.toFloat(), oy.toFloat(), 0f)
            graphics.pose().scale(scale, scale, 1f)
            noCoinsDialog.render(
                graphics,
                toLogicalX(mouseX),
                toLogicalY(mouseY),
                partialTick,
            )
            graphics.pose().popPose()
        }
    }

    /**
     * The vanilla dimmed background is skipped; drawWindow paints the frame instead.
     */
    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) = Unit

    /**
     * Draws a texture over the whole logical content area.
     */
    private fun blitFull(graphics: GuiGraphics, texture: ResourceLocation) {
        blitk(graphics.pose(), texture, 0, 0, SCREEN_SPEC.contentHeight, SCREEN_SPEC.contentWidth)
    }

    /**
     * Each reel is drawn as five 24-pixel slots cycling over a 120-pixel loop, clipped to its
     * 72-pixel window. When the tape crosses a symbol boundary, the reel position drops by one
     * while each slot's index rises by one, so every sprite keeps its symbol as it slides down.
     */
    private fun drawReels(graphics: GuiGraphics, ox: Int, oy: Int, scale: Float) {
        drawReelWindows(graphics)
        drawLineHighlights(graphics)
        for (reel in 0 until 3) {
            val tapeOffset = reelTapeOffset(reel, allowAnimation = true)
            val shockOffset = reelShockOffset(reel)
            val localOffset = floorMod(tapeOffset, REEL_VISIBLE_LOOP_HEIGHT)
            val position = reelPositionFromTapeOffset(reel, tapeOffset)
            enableLogicalScissor(graphics, ox, oy, scale, REEL_CENTER_X[reel] - 16, REEL_VISIBLE_TOP, REEL_CENTER_X[reel] + 16, REEL_VISIBLE_BOTTOM)
            for (visible in 0 until REEL_VISIBLE_LOOP_HEIGHT step REEL_SYMBOL_HEIGHT) {
                val stripOffset = floorMod(localOffset + visible, REEL_VISIBLE_LOOP_HEIGHT)
                val index = stripOffset / REEL_SYMBOL_HEIGHT
                val symbol = symbolAtRest(reel, position, index)
                // Base Y 28 puts a slot at loop offset 0 entirely above the window top of 40, and
                // one at offset 96 entirely below 112, so the wrap from 119 back to 0 happens out
                // of view.
                val centerY = REEL_BASE_CENTER_Y + stripOffset + shockOffset
                graphics.blit(
                    symbolTexture(symbol),
                    REEL_CENTER_X[reel] - 16,
                    centerY - 12,
                    0f,
                    0f,
                    32,
                    24,
                    32,
                    24,
                )
            }
            graphics.disableScissor()
        }
        drawReelGlassOverlay(graphics)
    }

    /**
     * Light backing under the symbol sprites, filling exactly the rectangles the scissor in
     * drawReels clips to.
     */
    private fun drawReelWindows(graphics: GuiGraphics) {
        for (reelCenterX in REEL_CENTER_X) {
            graphics.fill(
                reelCenterX - 16,
                REEL_VISIBLE_TOP,
                reelCenterX + 16,
                REEL_VISIBLE_BOTTOM,
                0xFFF8F8F0.toInt(),
            )
        }
    }

    /**
     * GuiGraphics scissor takes screen coordinates rather than the scaled pose, so the logical
     * rectangle is offset by the viewport origin and scaled here.
     */
    private fun enableLogicalScissor(
        graphics: GuiGraphics,
        ox: Int,
        oy: Int,
        scale: Float,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        graphics.enableScissor(
            ox + (left * scale).toInt(),
            oy + (top * scale).toInt(),
            ox + (right * scale).toInt(),
            oy + (bottom * scale).toInt(),
        )
    }

    /**
     * On a win the line overlays wait until every reel has settled; results with no prize show
     * them immediately at full brightness.
     */
    private fun drawLineHighlights(graphics: GuiGraphics) {
        if (lineMask == 0) return
        if (score > 0 && !reelsSettled()) return
        val alpha = matchLineBrightness()
        if (lineMask and 1 != 0) drawLineOverlay(graphics, LINE_TOP_TEXTURE, alpha)
        if (lineMask and 2 != 0) drawLineOverlay(graphics, LINE_MIDDLE_TEXTURE, alpha)
        if (lineMask and 4 != 0) drawLineOverlay(graphics, LINE_BOTTOM_TEXTURE, alpha)
        if (lineMask and 8 != 0) drawLineOverlay(graphics, LINE_NWSE_TEXTURE, alpha)
        if (lineMask and 16 != 0) drawLineOverlay(graphics, LINE_NESW_TEXTURE, alpha)
    }

    /**
     * For a win, steps through the 8-entry shade table every 2 ticks, a 16-tick cycle; shade 8
     * gives (16 - 8) / 16 = 0.5 brightness. Without a prize the lines stay at 1.
     */
    private fun matchLineBrightness(): Float {
        if (score <= 0) return 1f
        val elapsed = (tickCounter - sceneStartTick).coerceAtLeast(0)
        val shade = MATCH_LINE_FLASH_SEQUENCE[(elapsed / 2) % MATCH_LINE_FLASH_SEQUENCE.size]
        return (16 - shade) / 16f
    }

    private fun drawLineOverlay(graphics: GuiGraphics, texture: ResourceLocation, brightness: Float) {
        blitk(
            graphics.pose(),
            texture,
            0,
            0,
            SCREEN_SPEC.contentHeight,
            SCREEN_SPEC.contentWidth,
            red = brightness,
            green = brightness,
            blue = brightness,
        )
    }

    /**
     * Top lights animate only while a prize or REPLAY is shown and the reels are settled, using
     * the sequence 1, 2, 1, 0 at 5 ticks per frame, a 20-tick loop.
     */
    private fun drawMachineLights(graphics: GuiGraphics) {
        val rewardVisible = (score > 0 || message == "REPLAY") && reelsSettled()
        if (!rewardVisible) return
        val elapsed = (tickCounter - sceneStartTick).coerceAtLeast(0)
        val phase = TOP_LIGHT_SEQUENCE[(elapsed / TOP_LIGHT_FRAME_TICKS) % TOP_LIGHT_SEQUENCE.size]
        graphics.blit(TOP_LIGHT_TEXTURES[phase], 0, 0, 0f, 0f, 240, 160, 240, 160)
    }

    /**
     * Bolts are drawn 8 pixels apart from x 24. Slot 0 uses the first-bolt sprite and slot 15 the
     * last-bolt sprite, so the end cap appears only on a full meter of 16.
     */
    private fun drawPikaPowerMeter(graphics: GuiGraphics) {
        val displayedBolts = pikaPowerBolts.coerceIn(0, MAX_PIKA_POWER_BOLTS)
        for (bolt in 0 until displayedBolts) {
            val texture = when (bolt) {
                0 -> PIKA_POWER_FIRST_TEXTURE
                MAX_PIKA_POWER_BOLTS - 1 -> PIKA_POWER_LAST_TEXTURE
                else -> PIKA_POWER_MIDDLE_TEXTURE
            }
            graphics.blit(
                texture,
                PIKA_POWER_X + bolt * 8,
                PIKA_POWER_Y,
                0f,
                0f,
                8,
                8,
                8,
                8,
            )
        }
    }

    /**
     * Draws the Reel Time cut-in from the scene age. The panel slides in 8 pixels per tick from
     * 200 to the left, settling at tick 25. Energy starts at 85, the number reel eases to its
     * result from 150, failure explodes at 186 and shows the broken machine from 282, and success
     * reveals at 230.
     */
    private fun drawReelTimeScene(graphics: GuiGraphics) {
        val sceneTick = (tickCounter - sceneStartTick).coerceAtLeast(0)
        val approachSlide = (200 - sceneTick * 8).coerceAtLeast(0)
        val dx = -approachSlide

        val failed = reelTimeDraw == 0 && sceneTick >= REEL_TIME_FAILURE_TICK
        val exploding = reelTimeDraw == 0 && sceneTick in REEL_TIME_EXPLOSION_TICK until REEL_TIME_FAILURE_TICK
        val reelRevealed = sceneTick >= REEL_TIME_REACTION_TICK
        val boltsActive = sceneTick >= REEL_TIME_ENERGY_START_TICK &&
            sceneTick < if (reelTimeDraw == 0) REEL_TIME_EXPLOSION_TICK else REEL_TIME_REACTION_TICK
        val sceneShake = if (exploding) reelTimeExplosionShake(sceneTick) else 0
        // Pikachu frame per phase: 0 before the energy, 0/1 alternating every 16 ticks to 120,
        // then every 4 ticks until the result. Failure shows 4, and success alternates 2/3 every
        // 32 ticks.
        val pikachuFrame = when {
            sceneTick < REEL_TIME_ENERGY_START_TICK -> 0
            sceneTick < 120 -> if ((sceneTick / 16) % 2 == 0) 1 else 0
            exploding || failed -> 4
            !reelRevealed -> if ((sceneTick / 4) % 2 == 0) 1 else 0
            reelTimeDraw == 0 -> 4
            else -> 2 + (sceneTick / 32) % 2
        }
        val reelPixelOffset = reelTimeAnimatedPixelOffset(sceneTick, reelTimeDraw)

        graphics.pose().pushPose()
        graphics.pose().translate(0f, sceneShake.toFloat(),0f)
        graphics.blit(REEL_TIME_WINDOW_TEXTURE, 40 + dx, 32, 0f, 0f, 160, 88, 160, 88)
        graphics.blit(REEL_TIME_SHADOW_TEXTURE, 56 + dx, 96, 0f, 0f, 64, 16, 64, 16)
        if (!exploding) {
            graphics.blit(REEL_TIME_SHADOW_TEXTURE, 136 + dx, 92, 0f, 0f, 64, 16, 64, 16)
        }
        if (boltsActive) {
            // Aura alpha alternates between full and 0.55 every 8 ticks while the bolts are
            // active.
            val pulse = if ((sceneTick / 8) % 2 == 0) 1f else 0.55f
            blitk(
                graphics.pose(),
                REEL_TIME_PIKA_AURA_LEFT_TEXTURE,
                56 + dx,
                48,
                64,
                32,
                alpha = pulse,
            )
            blitk(
                graphics.pose(),
                REEL_TIME_PIKA_AURA_RIGHT_TEXTURE,
                88 + dx,
                48,
                64,
                32,
                alpha = pulse,
            )
        }
        graphics.blit(
            REEL_TIME_PIKACHU_TEXTURE,
            48 + dx,
            48,
            0f,
            pikachuFrame * REEL_TIME_PIKACHU_FRAME_SIZE.toFloat(),
            REEL_TIME_PIKACHU_FRAME_SIZE,
            REEL_TIME_PIKACHU_FRAME_SIZE,
            REEL_TIME_PIKACHU_FRAME_SIZE,
            REEL_TIME_PIKACHU_SHEET_HEIGHT,
        )
        if (!exploding && !failed) {
            // The number reel's 16-pixel column is clamped to the content width, so it is skipped
            // while the panel is still off to the left.
            val numberLeftInWindow = (160 + dx).coerceAtLeast(0)
            val numberRightInWindow = (160 + dx + 16).coerceAtMost(SCREEN_SPEC.contentWidth)
            if (numberLeftInWindow < numberRightInWindow) {
                // Dark backing behind the number window, drawn a pixel wider and slightly taller
                // than the clip.
                graphics.fill(
                    160 + dx - 1,
                    REEL_TIME_NUMBER_CLIP_TOP - 4,
                    160 + dx + 17,
                    REEL_TIME_NUMBER_CLIP_BOTTOM + 2,
                    0xFF292941.toInt(),
                )
            }
            if (numberLeftInWindow < numberRightInWindow) {
                enableLogicalScissor(
                    graphics,
                    viewport.originX,
                    viewport.originY,
                    viewport.scale,
                    numberLeftInWindow,
                    REEL_TIME_NUMBER_CLIP_TOP,
                    numberRightInWindow,
                    REEL_TIME_NUMBER_CLIP_BOTTOM,
                )
                // The number reel shows two 20-pixel slots cycling over 40 pixels. Only the slot
                // at visible offset 20 (centre Y 79) falls inside the 68..88 clip, and it shows
                // symbol basePosition + 1.
                val basePosition = floorMod(
                    REEL_TIME_SYMBOL_COUNT - reelPixelOffset / REEL_TIME_SYMBOL_HEIGHT,
                    REEL_TIME_SYMBOL_COUNT,
                )
                for (slot in 0 until REEL_TIME_NUMBER_VISIBLE_SPRITES) {
                    val visibleOffset = floorMod(
                        reelPixelOffset + slot * REEL_TIME_SYMBOL_HEIGHT,
                        REEL_TIME_SYMBOL_HEIGHT * REEL_TIME_NUMBER_VISIBLE_SPRITES,
                    )
                    val centerY = visibleOffset + 59
                    val number = REEL_TIME_SYMBOLS[
                        floorMod(
                            basePosition + visibleOffset / REEL_TIME_SYMBOL_HEIGHT,
                            REEL_TIME_SYMBOL_COUNT,
                        )
                    ]
                    graphics.blit(
                        reelTimeNumberTexture(number),
                        REEL_TIME_NUMBER_X + dx,
                        centerY - REEL_TIME_NUMBER_SIZE / 2,
                        0f,
                        0f,
                        REEL_TIME_NUMBER_SIZE,
                        REEL_TIME_NUMBER_SIZE,
                        16,
                        16,
                    )
                }
                graphics.disableScissor()
            }
        }
        // Explosion frames alternate every 16 ticks from tick 186; after failure the broken
        // machine, circling ducks and smoke replace it.
        if (exploding) {
            val frame = ((sceneTick - REEL_TIME_EXPLOSION_TICK) / REEL_TIME_EXPLOSION_FRAME_TICKS) %
                REEL_TIME_EXPLOSION_TEXTURES.size
            graphics.blit(REEL_TIME_EXPLOSION_TEXTURES[frame], 152 + dx, 64, 0f, 0f, 32, 32, 32, 32)
        } else if (failed) {
            graphics.blit(REEL_TIME_BROKEN_MACHINE_TEXTURE, 136 + dx, 56, 0f, 0f, 64, 48, 64, 48)
            drawReelTimeDucks(graphics, sceneTick, dx)
            drawReelTimeBreakSmoke(graphics, sceneTick, dx)
        } else {
            graphics.blit(REEL_TIME_MACHINE_ANTENNAE_TEXTURE, 136 + dx, 40, 0f, 0f, 64, 24, 64, 24)
            graphics.blit(REEL_TIME_MACHINE_TEXTURE, 136 + dx, 64, 0f, 0f, 64, 40, 64, 40)
        }
        // The mirrored left bolt runs 8 ticks behind the right one.
        if (boltsActive) {
            val boltAge = sceneTick - REEL_TIME_ENERGY_START_TICK
            drawReelTimeBolt(graphics, boltAge, 176 + dx, mirrored = false)
            drawReelTimeBolt(
                graphics,
                boltAge - REEL_TIME_LEFT_BOLT_INITIAL_DELAY,
                144 + dx,
                mirrored = true,
            )
        }
        graphics.pose().popPose()
    }

    /**
     * The amplitude starts at 4 and halves every 32 ticks (4, 2, 1, then 0 from age 96), and the
     * sign flips every tick. The 96-tick explosion window 186..281 therefore shakes throughout.
     */
    private fun reelTimeExplosionShake(sceneTick: Int): Int {
        val age = (sceneTick - REEL_TIME_EXPLOSION_TICK).coerceAtLeast(0)
        val magnitude = REEL_TIME_EXPLOSION_INITIAL_SHAKE shr
            age / REEL_TIME_EXPLOSION_SHAKE_STEP_TICKS
        if (magnitude <= 0) return 0
        return if (age and 1 == 0) magnitude else -magnitude
    }

    /**
     * Each bolt is visible for the first 8 ticks of every 40-tick cycle. It rises one pixel per
     * tick from y 16 and drifts one pixel per tick outward, with frames alternating every 4 ticks;
     * negative ages draw nothing.
     */
    private fun drawReelTimeBolt(graphics: GuiGraphics, boltAge: Int, x: Int, mirrored: Boolean) {
        if (boltAge < 0) return
        val beatTick = boltAge % REEL_TIME_BOLT_CYCLE_TICKS
        if (beatTick >= REEL_TIME_BOLT_VISIBLE_TICKS) return
        val frame = (boltAge / REEL_TIME_BOLT_FRAME_TICKS) % REEL_TIME_LARGE_BOLT_RIGHT_TEXTURES.size
        val boltX = x + if (mirrored) -beatTick else beatTick
        val boltY = 16 - beatTick
        val texture = if (mirrored) {
            REEL_TIME_LARGE_BOLT_LEFT_TEXTURES[frame]
        } else {
            REEL_TIME_LARGE_BOLT_RIGHT_TEXTURES[frame]
        }
        graphics.blit(texture, boltX, boltY, 0f, 0f, 16, 32, 16, 32)
    }

    /**
     * Pressed overlays on stopped reels show while spinning or while the last stop still animates,
     * and disappear once idle and settled.
     */
    private fun drawReelButtons(graphics: GuiGraphics) {
        if (!spinning && reelsSettled()) return
        for (reel in 0 until 3) {
            if (stoppedMask and (1 shl reel) != 0) {
                graphics.blit(
                    REEL_BUTTON_PRESSED_TEXTURE,
                    REEL_BUTTON_OVERLAY_X[reel],
                    REEL_BUTTON_OVERLAY_Y,
                    0f,
                    0f,
                    REEL_BUTTON_OVERLAY_W,
                    REEL_BUTTON_OVERLAY_H,
                    REEL_BUTTON_OVERLAY_W,
                    REEL_BUTTON_OVERLAY_H,
                )
            }
        }
    }

    private fun drawReelGlassOverlay(graphics: GuiGraphics) {
        blitFull(graphics, REEL_OVERLAY_TEXTURE)
    }

    /**
     * After failure, smoke grows from 16 to 32 pixels over 16 ticks, then flickers on even ticks
     * until age 56. It rises age²/96 pixels, so at age 48 it is 24 pixels above its start.
     */
    private fun drawReelTimeBreakSmoke(graphics: GuiGraphics, sceneTick: Int, xOffset: Int) {
        val age = (sceneTick - REEL_TIME_FAILURE_TICK).coerceAtLeast(0)
        if (age >= REEL_TIME_SMOKE_DURATION) return
        if (age >= REEL_TIME_SMOKE_GROW_TICKS && age % 2 != 0) return

        val size = 16 + age.coerceAtMost(REEL_TIME_SMOKE_GROW_TICKS)
        val centerX = 168 + xOffset
        val centerY = 60 - age * age / 96
        graphics.blit(
            REEL_TIME_SMOKE_TEXTURE,
            centerX - size / 2,
            centerY - size / 2,
            0f,
            0f,
            size,
            size,
            16,
            16,
        )
    }

    /**
     * Four ducks sit a quarter turn apart on a 256-step circle, drawn as a 20 by 6 pixel ellipse.
     * They move 2 steps per tick, so an orbit takes 128 ticks, and flip horizontally every 16
     * ticks.
     */
    private fun drawReelTimeDucks(graphics: GuiGraphics, sceneTick: Int, xOffset: Int) {
        val age = (sceneTick - REEL_TIME_FAILURE_TICK).coerceAtLeast(0)
        val horizontalFlip = age / 16 % 2 != 0
        for (phase in DUCK_PHASES) {
            val angle = floorMod(phase - age * DUCK_SPEED, 256)
            val radians = angle * 2.0 * Math.PI / 256.0
            val x = 80 + xOffset + (cos(radians) * 20.0).roundToInt()
            val y = 68 + (sin(radians) * 6.0).roundToInt()
            drawDuck(graphics, x - 4, y - 4, horizontalFlip)
        }
    }

    /**
     * A mirrored duck is drawn by translating to the right edge (x + 8) and scaling X by -1, so
     * the flipped 8-pixel sprite covers the same box.
     */
    private fun drawDuck(graphics: GuiGraphics, x: Int, y: Int, horizontalFlip: Boolean) {
        if (!horizontalFlip) {
            graphics.blit(REEL_TIME_DUCK_TEXTURE, x, y, 0f, 0f, 8, 8, 8, 8)
            return
        }

        graphics.pose().pushPose()
        graphics.pose().translate((x + 8).toFloat(), y.toFloat(), 0f)
        graphics.pose().scale(-1f, 1f, 1f)
        graphics.blit(REEL_TIME_DUCK_TEXTURE, 0, 0, 0f, 0f, 8, 8, 8, 8)
        graphics.pose().popPose()
    }

    private fun drawPanelText(graphics: GuiGraphics) {
        // The balance is clamped to 0..9999 because the panel has four digit sprites.
        drawCoinNumber(graphics, displayCoins.coerceIn(0L, 9_999L).toInt(), score = false)
        drawCoinNumber(graphics, displayScore, score = true)
    }

    private fun drawBottomButtons(graphics: GuiGraphics) {
        for (button in BOTTOM_BUTTONS) drawClickButton(graphics, button)
    }

    /**
     * Draws a filled box with a 1-pixel border and a horizontally centred label, using the
     * disabled palette when the zone's enabled predicate is false.
     */
    private fun drawClickButton(graphics: GuiGraphics, button: ClickZone) {
        val enabled = button.enabled(this)
        val fill = if (enabled) BUTTON_BACKGROUND_ENABLED else BUTTON_BACKGROUND_DISABLED
        val accent = if (enabled) BUTTON_BORDER_ENABLED else BUTTON_BORDER_DISABLED
        graphics.fill(button.x, button.y, button.x + button.w, button.y + button.h, fill)
        graphics.fill(button.x, button.y, button.x + button.w, button.y + 1, accent)
        graphics.fill(button.x, button.y + button.h - 1, button.x + button.w, button.y + button.h, accent)
        graphics.fill(button.x, button.y, button.x + 1, button.y + button.h, accent)
        graphics.fill(button.x + button.w - 1, button.y, button.x + button.w, button.y + button.h, accent)
        if (button.labelKey.isNotEmpty()) {
            val text = Component.translatable(button.labelKey).visualOrderText
            val color = if (enabled) BUTTON_TEXT_ENABLED else BUTTON_TEXT_DISABLED
            graphics.drawString(font, text, button.x + (button.w - font.width(text)) / 2, button.y + 4, color, false)
        }
    }

    private fun shouldShowNoCoinsWindow(): Boolean {
        return !noCoinsDismissed && !noCoinsExpired()
    }

    /**
     * Only a single bet step is checked client-side. While a prize is shown the bet is treated as
     * 0, and it blocks when another coin could still be added (bet below 3) but the balance is
     * below the cost.
     */
    private fun blockedByNoCoins(action: Int): Boolean {
        if (spinning || reelTimeActive) return false
        return when (action) {
            ACTION_BET_ONE -> {
                val previewBet = if (score > 0) 0 else bet
                previewBet < MAX_BET && coins < coinToPlay
            }
            else -> false
        }
    }

    /**
     * Does not restart the timer while the dialog is already visible, and never opens over the
     * info panel.
     */
    private fun showNoCoins() {
        if (infoOpen || shouldShowNoCoinsWindow()) return
        noCoinsShownTick = tickCounter
        noCoinsDismissed = false
    }

    private fun noCoinsExpired(): Boolean {
        return tickCounter - noCoinsShownTick >= NO_COINS_VISIBLE_TICKS
    }

    /**
     * Draws four digits right to left with leading zeros. The ones digit is centred at 203 for
     * coins or 235 for the prize, and each higher digit is 7 pixels left: 1234 puts 4 at 203 and 1
     * at 182.
     */
    private fun drawCoinNumber(graphics: GuiGraphics, value: Int, score: Boolean) {
        val clamped = value.coerceIn(0, 9_999)
        var place = 1
        var centerX = if (score) 235 else 203
        repeat(4) { index ->
            val digit = clamped / place % 10
            graphics.blit(numberTexture(digit), centerX - 4, 15, 0f, 0f, 8, 16, 8, 16)
            place *= 10
            centerX -= 7
        }
    }

    /**
     * Info lines are stacked 12 pixels apart from y 30.
     */
    private fun drawInfoText(graphics: GuiGraphics) {
        for ((index, key) in INFO_TEXT_KEYS.withIndex()) {
            val text = Component.translatable(key).visualOrderText
            graphics.drawString(font, text, 20, 30 + index * 12, 0xFFFFFFFF.toInt(), false)
        }
    }

    /**
     * Clips to the display window and draws the first matching state: the Reel Time result after
     * its reveal, pending Reel Time spins, the stop animation while spinning or settling, then big
     * (300+), reg (90+) or plain win, loss, and finally the insert-bet prompt.
     */
    private fun drawDigitalDisplay(graphics: GuiGraphics) {
        val sceneTick = (tickCounter - sceneStartTick).coerceAtLeast(0)
        graphics.enableScissor(
            viewport.originX + (DISPLAY_CLIP_LEFT * viewport.scale).toInt(),
            viewport.originY + (DISPLAY_CLIP_TOP * viewport.scale).toInt(),
            viewport.originX + (DISPLAY_CLIP_RIGHT * viewport.scale).toInt(),
            viewport.originY + (DISPLAY_CLIP_BOTTOM * viewport.scale).toInt(),
        )
        if (reelTimeActive && reelTimeDraw > 0 && sceneTick >= REEL_TIME_REACTION_TICK) {
            drawReelTimeDisplay(graphics, sceneTick - REEL_TIME_REACTION_TICK, reelTimeDraw)
        } else if (!spinning && reelTimeSpinsLeft > 0 && score == 0) {
            drawReelTimeDisplay(graphics, sceneTick, reelTimeSpinsLeft)
        } else if (spinning || resolutionSettling()) {
            drawStopLetters(graphics, sceneTick)
            if (sceneTick > 32) drawAButton(graphics, 208, 72)
            drawPokeballDrop(graphics, sceneTick)
        } else if (score > 0 && score >= 300) {
            drawDisplayObject(graphics, DISPLAY_BIG_BASE_TILE, 208, 52, 64, 24)
            drawDisplayObject(graphics, DISPLAY_BONUS_BASE_TILE, 208, 72, 64, 16)
            drawPokeball(graphics, 208, 112)
        } else if (score > 0 && score >= 90) {
            drawDisplayObject(graphics, DISPLAY_REG_BASE_TILE, 208, 52, 64, 24)
            drawDisplayObject(graphics, DISPLAY_BONUS_BASE_TILE, 208, 72, 64, 16)
            drawPokeball(graphics, 208, 112)
        } else if (score > 0) {
            drawDisplayObject(graphics, DISPLAY_WIN_BASE_TILE, 208, 64, 64, 24)
            drawPokeball(graphics, 208, 112)
        } else if (message == "LOSE") {
            drawDisplayObject(graphics, DISPLAY_LOSE_BASE_TILE, 208, 56, 64, 32)
            drawSmoke(graphics, 0, 192, 88)
            drawSmoke(graphics, 1, 224, 88)
            drawSmoke(graphics, 2, 192, 120)
            drawSmoke(graphics, 3, 224, 120)
        } else {
            drawDisplayObject(graphics, DISPLAY_INSERT_BASE_TILE, 208, 56, 64, 16)
            drawDPad(graphics, 208, 84)
            if (bet > 0) drawAButton(graphics, 208, 116)
        }
        graphics.disableScissor()
    }

    /**
     * Slides the REEL and TIME sprites in from opposite sides at 4 pixels per tick for 16 ticks,
     * holds them centred until tick 106, then slides them out. The number follows slightly
     * earlier; the count is clamped to 1..5, and each number sprite is 4 tiles apart in the atlas.
     */
    private fun drawReelTimeDisplay(graphics: GuiGraphics, sceneTick: Int, spins: Int) {
        val reelCenterX = when {
            sceneTick < 16 -> DISPLAY_CLIP_LEFT - 32 + sceneTick * 4
            sceneTick <= 106 -> 208
            else -> 208 + (sceneTick - 106) * 4
        }
        val timeCenterX = when {
            sceneTick < 16 -> 272 - sceneTick * 4
            sceneTick <= 106 -> 208
            else -> 208 - (sceneTick - 106) * 4
        }
        val numberCenterX = when {
            sceneTick < 4 -> 168
            sceneTick < 14 -> 168 + (sceneTick - 4) * 4
            sceneTick <= 104 -> 208
            else -> 208 + (sceneTick - 104) * 4
        }
        drawDisplayObject(graphics, DISPLAY_REEL_BASE_TILE, reelCenterX, 56, 64, 48)
        drawDisplayObject(graphics, DISPLAY_TIME_BASE_TILE, timeCenterX, 88, 64, 16)
        val numberSprite = spins.coerceIn(1, 5) - 1
        drawDisplayObject(
            graphics,
            DISPLAY_REEL_TIME_NUMBER_BASE_TILE + numberSprite * 4,
            numberCenterX,
            112,
            16,
            16,
        )
    }

    /**
     * Each of the four letters starts at i * 8, then after tick 8 falls 2 pixels per tick until Y
     * 48. Each is drawn as two 16 by 8 rows, the lower row taken one atlas row below the upper.
     */
    private fun drawStopLetters(graphics: GuiGraphics, sceneTick: Int) {
        val letterHeight = 8
        val fallSpeed = 2
        for (i in STOP_LETTER_CENTERS.indices) {
            val finalY = DISPLAY_CLIP_TOP + 16
            val entryY = i * 8
            val y = if (sceneTick <= 8) entryY else {
                (entryY + (sceneTick - 8) * fallSpeed).coerceAtMost(finalY)
            }
            val centerX = STOP_LETTER_CENTERS[i]
            val tileOffset = i * 2
            blitDisplayTiles(
                graphics,
                DISPLAY_STOP_BASE_TILE,
                tileOffset,
                centerX - 8,
                y - 8,
                16,
                letterHeight,
            )
            blitDisplayTiles(
                graphics,
                DISPLAY_STOP_BASE_TILE,
                tileOffset + DISPLAY_ATLAS_TILES_PER_ROW,
                centerX - 8,
                y,
                16,
                letterHeight,
            )
        }
    }

    /**
     * The ball falls 8 pixels per tick from Y 8 and reaches its rest at 112 on tick 13.
     */
    private fun drawPokeballDrop(graphics: GuiGraphics, sceneTick: Int) {
        val y = if (sceneTick <= 13) DISPLAY_CLIP_TOP - 24 + sceneTick * 8 else 112
        drawPokeball(graphics, 208, y.coerceAtMost(112))
    }

    /**
     * Alternates every 16 ticks between a 32-pixel puff and a 16-pixel puff shifted 4 pixels
     * toward the centre of the four-puff cluster.
     */
    private fun drawSmoke(graphics: GuiGraphics, index: Int, centerX: Int, centerY: Int) {
        val elapsed = (tickCounter - sceneStartTick).coerceAtLeast(0)
        val small = elapsed / SMOKE_TEXTURE_TICKS % 2 != 0
        if (small) {
            val offsetX = SMOKE_SMALL_X_OFFSETS[index]
            val offsetY = SMOKE_SMALL_Y_OFFSETS[index]
            graphics.blit(
                SMOKE_SMALL_TEXTURES[index],
                centerX + offsetX - 8,
                centerY + offsetY - 8,
                0f,
                0f,
                16,
                16,
                16,
                16,
            )
        } else {
            graphics.blit(
                SMOKE_BIG_TEXTURES[index],
                centerX - 16,
                centerY - 16,
                0f,
                0f,
                32,
                32,
                32,
                32,
            )
        }
    }

    /**
     * The A-button and D-pad sprites swap every 30 ticks of tickCounter, independent of the scene
     * clock; the Poké Ball swaps every 16.
     */
    private fun drawAButton(graphics: GuiGraphics, centerX: Int, centerY: Int) {
        val atlasBase = if (tickCounter / 30 % 2 == 0) DISPLAY_A_BUTTON_0_BASE_TILE else DISPLAY_A_BUTTON_1_BASE_TILE
        drawDisplayObject(graphics, atlasBase, centerX, centerY, 32, 32)
    }

    private fun drawDPad(graphics: GuiGraphics, centerX: Int, centerY: Int) {
        val atlasBase = if (tickCounter / 30 % 2 == 0) DISPLAY_DPAD_0_BASE_TILE else DISPLAY_DPAD_1_BASE_TILE
        blitDisplayTiles(graphics, atlasBase, 0, centerX - 16, centerY - 12, 32, 16)
        blitDisplayTiles(graphics, atlasBase, DISPLAY_ATLAS_TILES_PER_ROW, centerX - 16, centerY + 4, 16, 8)
        blitDisplayTiles(graphics, atlasBase, DISPLAY_ATLAS_TILES_PER_ROW + 2, centerX, centerY + 4, 16, 8)
    }

    private fun drawPokeball(graphics: GuiGraphics, centerX: Int, centerY: Int) {
        val atlasBase = if (tickCounter / 16 % 2 == 0) DISPLAY_POKEBALL_0_BASE_TILE else DISPLAY_POKEBALL_1_BASE_TILE
        drawDisplayObject(graphics, atlasBase, centerX, centerY, 48, 48)
    }

    /**
     * Centres a width by height block of atlas tiles on the given point.
     */
    private fun drawDisplayObject(
        graphics: GuiGraphics,
        atlasBaseTile: Int,
        centerX: Int,
        centerY: Int,
        width: Int,
        height: Int,
    ) {
        blitDisplayTiles(graphics, atlasBaseTile, 0, centerX - width / 2, centerY - height / 2, width, height)
    }

    /**
     * Copies 8-pixel tiles from the 64 by 400 display atlas. Tile numbers advance by the object's
     * own column count per row, so each object is laid out as consecutive tiles. A 32 by 32 sprite
     * uses 16 tiles in a row, wrapping across atlas rows.
     */
    private fun blitDisplayTiles(
        graphics: GuiGraphics,
        atlasBaseTile: Int,
        firstTileOffset: Int,
        destinationX: Int,
        destinationY: Int,
        width: Int,
        height: Int,
    ) {
        val columns = width / DISPLAY_TILE_SIZE
        val rows = height / DISPLAY_TILE_SIZE
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                val atlasTile = atlasBaseTile + firstTileOffset + row * columns + column
                graphics.blit(
                    DIGITAL_DISPLAY_TEXTURE,
                    destinationX + column * DISPLAY_TILE_SIZE,
                    destinationY + row * DISPLAY_TILE_SIZE,
                    (atlasTile % DISPLAY_ATLAS_TILES_PER_ROW * DISPLAY_TILE_SIZE).toFloat(),
                    (atlasTile / DISPLAY_ATLAS_TILES_PER_ROW * DISPLAY_TILE_SIZE).toFloat(),
                    DISPLAY_TILE_SIZE,
                    DISPLAY_TILE_SIZE,
                    DISPLAY_ATLAS_WIDTH,
                    DISPLAY_ATLAS_HEIGHT,
                )
            }
        }
    }

    /**
     * Scene identity for refreshScene. Spinning and post-spin settling share stop so the stop
     * animation does not restart when the spin ends. The draw, spin count and bet are part of
     * their keys, so changes to them restart the clock.
     */
    private fun sceneKey(): String {
        return when {
            infoOpen -> "info"
            reelTimeActive -> "reel_time:$reelTimeDraw"
            spinning -> "stop"
            resolutionSettling() -> "stop"
            score >= 300 -> "big"
            score >= 90 -> "reg"
            score > 0 -> "win"
            reelTimeSpinsLeft > 0 -> "reel_time_ready:$reelTimeSpinsLeft"
            message == "REPLAY" -> "replay"
            message == "LOSE" -> "lose"
            else -> "insert:$bet"
        }
    }

    /**
     * Handles left clicks in priority order: the no-coins dialog, the debug overlay (raw screen
     * coordinates), the info panel's back button, Reel Time (where only quit is accepted and every
     * click is consumed), then the first enabled click zone.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val scale = computeScale()
        val ox = viewport.originX
        val oy = viewport.originY
        if (shouldShowNoCoinsWindow() && noCoinsDialog.mouseClicked(
                ((mouseX - ox) / scale).toInt(),
                ((mouseY - oy) / scale).toInt()
            )
        ) {
            return true
        }
        if (debugOverlay.mouseClicked(mouseX.toInt(), mouseY.toInt(), viewport)) return true
        if (infoOpen) {
            if (INFO_BACK_BUTTON.contains(mouseX.toInt(), mouseY.toInt(), ox, oy, scale)) {
                sendAction(ACTION_B_BUTTON)
                return true
            }
            return super.mouseClicked(mouseX, mouseY, button)
        }
        if (reelTimeActive) {
            val quitButton = BOTTOM_BUTTONS.first { it.action == ACTION_B_BUTTON }
            if (quitButton.contains(mouseX.toInt(), mouseY.toInt(), ox, oy, scale)) {
                sendAction(ACTION_B_BUTTON, currentSceneTicks())
            }
            return true
        }
        val clicked = CLICK_ZONES.firstOrNull {
            it.enabled(this) && it.contains(mouseX.toInt(), mouseY.toInt(), ox, oy, scale)
        } ?: return super.mouseClicked(mouseX, mouseY, button)
        sendAction(clicked.action, clicked.value(this))
        return true
    }

    /**
     * Escape and the quit bind always send quit with the scene age. Other keys are swallowed
     * during Reel Time or while any reel is still stopping. The info key ignores the result lock,
     * while A and the bet keys are swallowed under it.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val game = "slotmachine"
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE ||
            KeybindsConfig.matches(game, "quit", keyCode)
        ) {
            sendAction(ACTION_B_BUTTON, currentSceneTicks())
            return true
        }
        if (reelTimeActive) return true
        if (anyReelStopping()) return true
        val locked = resultLocked()
        when {
            KeybindsConfig.matches(game, "primary", keyCode) -> {
                if (!locked) sendAction(ACTION_A_BUTTON, currentAButtonValue())
                return true
            }

            KeybindsConfig.matches(game, "bet", keyCode) -> {
                if (!locked) sendAction(ACTION_BET_ONE)
                return true
            }

            KeybindsConfig.matches(game, "max_bet", keyCode) -> {
                if (!locked) sendAction(ACTION_BET_MAX)
                return true
            }

            KeybindsConfig.matches(game, "info", keyCode) -> {
                sendAction(ACTION_SELECT)
                return true
            }

            else -> return super.keyPressed(keyCode, scanCode, modifiers)
        }
    }

    /**
     * Escape is routed through the quit action in keyPressed instead of closing locally.
     */
    override fun shouldCloseOnEsc(): Boolean = false
    /**
     * The screen does not pause the game while open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Stops the music. If the close did not come from the server, sends quit, which passes every
     * gate in sendAction.
     */
    override fun removed() {
        bgm?.let { minecraft?.soundManager?.stop(it) }
        bgm = null
        bgmTrack = null
        if (!closingFromServer) sendAction(ACTION_B_BUTTON, currentSceneTicks())
        super.removed()
    }

    private fun symbolTexture(symbolId: Int): ResourceLocation {
        val symbol = EmeraldSlotSymbol.fromId(symbolId)
        return SCREEN_SPEC.texture("reel_symbols_cropped/${symbol.fileName}.png")
    }

    private fun numberTexture(digit: Int): ResourceLocation {
        return SCREEN_SPEC.texture("numbers/${digit.coerceIn(0, 9)}.png")
    }

    private fun reelTimeNumberTexture(number: Int): ResourceLocation {
        return SCREEN_SPEC.texture("reel_time_numbers/${number.coerceIn(0, 5)}.png")
    }

    /**
     * Strip index wraps with floorMod, so position plus slot offset past 20 continues from the
     * start of the 21-symbol strip.
     */
    private fun symbolAtRest(reel: Int, position: Int, offset: Int): Int {
        val strip = REEL_STRIPS[reel]
        return strip[floorMod(position + offset, strip.size)]
    }

    /**
     * Tape offset drawn for a reel, chosen in priority order: a running settle interpolated
     * linearly, a pending stop interpolated toward its target, else the rest offset plus spin
     * motion for an unstopped reel. Example: a settle from 100 over 10 pixels and 2 ticks reads
     * 105 after one tick.
     */
    private fun reelTapeOffset(reel: Int, allowAnimation: Boolean): Int {
        if (allowAnimation && isReelSettling(reel)) {
            val total = (settlingEndTicks[reel] - settlingStartTicks[reel]).coerceAtLeast(1)
            val elapsed = (tickCounter - settlingStartTicks[reel]).coerceIn(0, total)
            val distance = settlingDistances[reel] * elapsed / total
            return floorMod(settlingStartOffsets[reel] + distance, REEL_TAPE_HEIGHT)
        } else if (allowAnimation && isPendingStop(reel)) {
            val total = (pendingStopEndTicks[reel] - pendingStopStartTicks[reel]).coerceAtLeast(1)
            val elapsed = (tickCounter - pendingStopStartTicks[reel]).coerceIn(0, total)
            val distance = floorMod(pendingStopTargetOffsets[reel] - pendingStopStartOffsets[reel], REEL_TAPE_HEIGHT)
            val travel = distance * elapsed / total
            return floorMod(pendingStopStartOffsets[reel] + travel, REEL_TAPE_HEIGHT)
        }
        val spinsVisibly = spinning && stoppedMask and (1 shl reel) == 0
        val base = restTapeOffset(reelPositions[reel])
        val motion = if (!allowAnimation || !spinsVisibly) 0 else {
            // Spin motion is extrapolated spin ticks times speed: 30 synced ticks plus 2 local
            // ones at speed 8 adds 256 pixels.
            displayedSpinTicks() * reelSpeedPixels
        }
        return floorMod(base + motion, REEL_TAPE_HEIGHT)
    }

    /**
     * Local extrapolation past the last sync is capped at 3 ticks, so a late packet makes the reel
     * pause rather than run far ahead of the server.
     */
    private fun displayedSpinTicks(): Int {
        val interpolation = (tickCounter - syncedAtTick).coerceIn(0, MAX_SYNC_LEAD_TICKS)
        return syncedSpinTicks + interpolation
    }

    /**
     * Records the server's spin age against the local clock; negative ages are treated as 0.
     */
    fun applyReelSync(spinElapsedTicks: Int) {
        syncedSpinTicks = spinElapsedTicks.coerceAtLeast(0)
        syncedAtTick = tickCounter
    }

    /**
     * Position p rests at 504 - 24p wrapped: position 0 is offset 0 and position 1 is offset 480.
     */
    private fun restTapeOffset(position: Int): Int {
        return floorMod(REEL_TAPE_HEIGHT - position * REEL_SYMBOL_HEIGHT, REEL_TAPE_HEIGHT)
    }

    /**
     * Ticks to cover a distance at the current speed, rounded up and at least 1: 14 pixels at
     * speed 8 takes 2 ticks.
     */
    private fun settlingDurationTicks(distance: Int): Int {
        return ((distance + reelSpeedPixels - 1) / reelSpeedPixels).coerceAtLeast(1)
    }

    /**
     * Forward travel from the drawn offset to the server offset, or 0 when the server position is
     * 1..48 pixels behind and the turns are 0..4. In that case the reel shakes in place instead of
     * looping. With the tape at 504 pixels, drawn 100 and server 90 gives a 10-pixel snap-back, so
     * 0. Drawn 90 and server 100 gives 10 pixels forward.
     */
    private fun authoritativeSettlingDistance(
        previousOffset: Int,
        authoritativeOffset: Int,
        extraTurns: Int,
    ): Int {
        val forwardDistance = floorMod(authoritativeOffset - previousOffset, REEL_TAPE_HEIGHT)
        val snapBackDistance = floorMod(
            previousOffset - authoritativeOffset,
            REEL_TAPE_HEIGHT,
        )
        val shakeInPlace =
            extraTurns in 0..MAX_EXTRA_TURNS &&
                snapBackDistance in 1..MAX_SNAP_BACK_PIXELS
        return if (shakeInPlace) 0 else forwardDistance
    }

    /**
     * Zero extra turns gives a 2-pixel shock, 4 or more gives 8, and anything between gives 4.
     */
    private fun reelStopShock(extraTurns: Int): Int {
        return when {
            extraTurns <= 0 -> SHORT_REEL_STOP_SHOCK
            extraTurns >= MAX_EXTRA_TURNS -> LONG_REEL_STOP_SHOCK
            else -> NORMAL_REEL_STOP_SHOCK
        }
    }

    /**
     * Amplitude halves every 4 ticks and the sign flips every tick: 8 runs 8, 4, 2, 1 and ends
     * after 16 ticks.
     */
    private fun reelShockOffset(reel: Int): Int {
        val startTick = reelShakeStartTicks[reel]
        if (startTick < 0) return 0
        val elapsed = tickCounter - startTick
        val magnitude = reelShakeMagnitudes[reel] shr elapsed / REEL_SHAKE_STEP_TICKS
        if (magnitude <= 0) return 0
        return if (elapsed and 1 == 0) magnitude else -magnitude
    }

    /**
     * Finds the number-reel offset that puts the target in the visible slot, basePosition + 1. For
     * draw 3, step 3 gives position 3, whose next symbol REEL_TIME_SYMBOLS[4] is 3, so the offset
     * is 60.
     */
    private fun reelTimePixelOffsetForDraw(draw: Int): Int {
        val target = draw.coerceIn(0, 5)
        for (steps in 0 until REEL_TIME_SYMBOL_COUNT) {
            val position = floorMod(REEL_TIME_SYMBOL_COUNT - steps, REEL_TIME_SYMBOL_COUNT)
            if (REEL_TIME_SYMBOLS[floorMod(position + 1, REEL_TIME_SYMBOL_COUNT)] == target) {
                return steps * REEL_TIME_SYMBOL_HEIGHT
            }
        }
        return 0
    }

    /**
     * Number-reel offset for the scene age. It spins at 5 pixels per tick until tick 150, then
     * eases out onto the drawn number by the landing tick: 186 for failure, 230 for success.
     */
    private fun reelTimeAnimatedPixelOffset(sceneTick: Int, draw: Int): Int {
        val landingTick = if (draw == 0) REEL_TIME_EXPLOSION_TICK else REEL_TIME_REACTION_TICK
        if (sceneTick <= 0) return 0
        if (sceneTick >= landingTick) return reelTimePixelOffsetForDraw(draw)

        if (sceneTick <= REEL_TIME_LAND_START_TICK) {
            return floorMod(sceneTick * REEL_TIME_SPIN_SPEED, REEL_TIME_REEL_HEIGHT)
        }

        val startOffset = floorMod(
            REEL_TIME_LAND_START_TICK * REEL_TIME_SPIN_SPEED,
            REEL_TIME_REEL_HEIGHT,
        )
        val targetOffset = reelTimePixelOffsetForDraw(draw)
        val duration = (landingTick - REEL_TIME_LAND_START_TICK).coerceAtLeast(1)
        var distance = floorMod(targetOffset - startOffset, REEL_TIME_REEL_HEIGHT)
        // Add whole reel loops until the landing covers the minimum distance,
        // then ease out onto the drawn symbol.
        val minimumDistance = REEL_TIME_SPIN_SPEED * duration / 3
        // Whole 120-pixel loops are added until the travel is at least a third of what constant
        // speed would cover. For success, from start 30 to target 60 the distance grows from 30 to
        // 150, which reaches the minimum of 133.
        while (distance < minimumDistance) distance += REEL_TIME_REEL_HEIGHT
        // The curve 1 - (1 - p)^(e + 1) starts at slope e + 1. With e = speed × duration /
        // distance - 1, the ease begins exactly at the spin speed, so there is no jump. The 0.35
        // floor applies when the travel is long: 5 × 80 / 150 - 1 gives 1.67.
        val exponent = (
            REEL_TIME_SPIN_SPEED.toDouble() * duration / distance - 1.0
            ).coerceAtLeast(0.35)
        val progress = (sceneTick - REEL_TIME_LAND_START_TICK).toDouble() / duration
        val eased = 1.0 - (1.0 - progress).pow(exponent + 1.0)
        val travel = (distance * eased).roundToInt()
        return floorMod(startOffset + travel, REEL_TIME_REEL_HEIGHT)
    }

    /**
     * Reel position implied by what is currently drawn; this is the value sent with A when
     * stopping that reel.
     */
    private fun visualReelPosition(reel: Int): Int {
        return reelPositionFromTapeOffset(reel, reelTapeOffset(reel, allowAnimation = true))
    }

    /**
     * Inverse of restTapeOffset: offset 130 covers 5 whole symbols, giving position (21 - 5) mod
     * 21 = 16.
     */
    private fun reelPositionFromTapeOffset(reel: Int, tapeOffset: Int): Int {
        val strip = REEL_STRIPS[reel]
        val symbolIndex = tapeOffset / REEL_SYMBOL_HEIGHT
        return floorMod(strip.size - symbolIndex, strip.size)
    }

    /**
     * A-button value: the drawn position of the next reel to stop, or 0 when no reel is waiting,
     * for example when the press starts a spin.
     */
    private fun currentAButtonValue(): Int {
        val reel = currentStoppingReel()
        return if (reel == -1) 0 else visualReelPosition(reel)
    }

    private fun currentAButtonValueFor(reel: Int): Int {
        return if (spinning && currentStoppingReel() == reel) visualReelPosition(reel) else currentAButtonValue()
    }

    /**
     * Leftmost reel not yet stopped while spinning. It returns -1 while any stop animation runs,
     * so reels stop one at a time, left to right, and only one stop button is enabled at once.
     */
    private fun currentStoppingReel(): Int {
        if (anyReelStopping()) return -1
        if (!spinning) return -1
        for (reel in 0 until 3) {
            if (stoppedMask and (1 shl reel) == 0) return reel
        }
        return -1
    }

    private fun currentSceneTicks(): Int = (tickCounter - sceneStartTick).coerceAtLeast(0)

    /**
     * Central gate for outgoing actions. It drops A and bets under the result lock, everything but
     * quit and completion during Reel Time, and A while a reel is still stopping. It shows the
     * no-coins dialog instead of sending a blocked bet.
     */
    private fun sendAction(action: Int, value: Int = 0) {
        if (resultLocked() &&
            (action == ACTION_A_BUTTON || action == ACTION_BET_ONE || action == ACTION_BET_MAX)
        ) return
        if (reelTimeActive && action != ACTION_B_BUTTON && action != ACTION_REEL_TIME_COMPLETE) return
        if (anyReelStopping() && action == ACTION_A_BUTTON) return
        if (blockedByNoCoins(action)) {
            showNoCoins()
            return
        }
        // Starts the predicted stop before sending, after the caller has already computed the
        // value from the drawn position, so the reel keeps moving smoothly to the next symbol
        // boundary while the reply is in flight.
        if (action == ACTION_A_BUTTON && spinning) startPendingStop()
        NetworkManager.sendToServer(SlotMachineActionPacket(action, value))
    }

    /**
     * An end tick of -1 is never above tickCounter, so inactive reels read as not settling.
     */
    private fun isReelSettling(reel: Int): Boolean {
        return tickCounter < settlingEndTicks[reel]
    }

    private fun anyReelSettling(): Boolean {
        return (0 until 3).any(::isReelSettling)
    }

    private fun isReelShaking(reel: Int): Boolean {
        return reelShockOffset(reel) != 0
    }

    private fun anyReelShaking(): Boolean {
        return (0 until 3).any(::isReelShaking)
    }

    /**
     * A reel counts as stopping during any of its three phases: settle, predicted stop or shake.
     * Input and result feedback wait on all of them.
     */
    private fun anyReelStopping(): Boolean {
        return anyReelSettling() || anyPendingStop() || anyReelShaking()
    }

    private fun reelsSettled(): Boolean {
        return !anyReelStopping()
    }

    /**
     * True after a spin has ended but before the reels finish stopping; the display and scene key
     * treat it like spinning.
     */
    private fun resolutionSettling(): Boolean {
        return !spinning && !reelTimeActive && !reelsSettled()
    }

    /**
     * && binds tighter than ||. Input is locked throughout a payout tally, or while a prize or
     * loss is shown and either the arm is pending or the timed lock has not expired.
     */
    fun resultLocked(): Boolean = payoutCounting ||
        (score > 0 || message == "LOSE") &&
        (resultLockArmed || tickCounter < resultLockUntilTick)

    /**
     * Active from the A press until applyState clears it, not by time; once the interpolation ends
     * the reel holds at its target.
     */
    private fun isPendingStop(reel: Int): Boolean {
        return pendingStopEndTicks[reel] >= 0
    }

    private fun anyPendingStop(): Boolean {
        return (0 until 3).any(::isPendingStop)
    }

    /**
     * Rolls the next reel forward to the next symbol boundary. Start 250 has phase 10, so it
     * travels 14 pixels to 264, which is 11 × 24, over ceil(14 / 8) = 2 ticks. An offset already
     * on a boundary travels 0 pixels but still counts as pending for 1 tick.
     */
    private fun startPendingStop() {
        val reel = currentStoppingReel()
        if (reel == -1) return
        ArcadeSoundClient.playUi(ModSounds.SLOT_REEL_STOP.get())
        val startOffset = reelTapeOffset(reel, allowAnimation = true)
        val phase = floorMod(startOffset, REEL_SYMBOL_HEIGHT)
        val distance = if (phase == 0) 0 else REEL_SYMBOL_HEIGHT - phase
        pendingStopStartOffsets[reel] = startOffset
        pendingStopTargetOffsets[reel] = floorMod(startOffset + distance, REEL_TAPE_HEIGHT)
        pendingStopStartTicks[reel] = tickCounter
        pendingStopEndTicks[reel] = tickCounter + settlingDurationTicks(distance)
    }

    /**
     * Ends each finished settle and starts that reel's shake on the same tick. A shake is cleared
     * once its amplitude has halved to 0.
     */
    private fun clearExpiredSettling() {
        for (reel in 0 until 3) {
            if (settlingEndTicks[reel] >= 0 && tickCounter >= settlingEndTicks[reel]) {
                settlingEndTicks[reel] = -1
                reelShakeStartTicks[reel] = tickCounter
            }
            if (reelShakeStartTicks[reel] >= 0 && !isReelShaking(reel)) {
                reelShakeStartTicks[reel] = -1
            }
        }
    }

    private fun toLogicalX(screenX: Int): Int = viewport.toLogicalX(screenX)

    private fun toLogicalY(screenY: Int): Int = viewport.toLogicalY(screenY)

    /**
     * Click rectangle in logical coordinates, with an action id and optional label. The enabled
     * and value lambdas take the screen as receiver, so zones defined in the companion can read
     * live instance state.
     */
    private data class ClickZone(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val action: Int,
        val labelKey: String = "",
        val enabled: SlotMachineScreen.() -> Boolean = { true },
        val value: SlotMachineScreen.() -> Int = { 0 },
    ) {
        // Converts screen coordinates to logical ones and tests half-open ranges, so the right and
        // bottom edges are outside the zone.
        fun contains(mouseX: Int, mouseY: Int, ox: Int, oy: Int, scale: Float): Boolean {
            val lx = ((mouseX - ox) / scale).toInt()
            val ly = ((mouseY - oy) / scale).toInt()
            return lx in x until x + w && ly in y until y + h
        }
    }

    /**
     * Trigger chance as a percentage of 256: 8 bolts give 52 × 100 / 256 ≈ 20.3, and 16 bolts give
     * 100.
     */
    internal fun reelTimeTriggerProbabilityPercent(): Double {
        val odds = REEL_TIME_TRIGGER_ODDS[pikaPowerBolts.coerceIn(0, MAX_PIKA_POWER_BOLTS)]
        return odds.toDouble() * 100.0 / 256.0
    }

    companion object {
        private val MACHINE_TEXTURE = SCREEN_SPEC.texture("machine.png")
        private val INFO_PANEL_TEXTURE = SCREEN_SPEC.texture("info_panel.png")
        private val DIGITAL_DISPLAY_TEXTURE = SCREEN_SPEC.texture("digital_display.png")
        private val REEL_TIME_PIKACHU_TEXTURE = SCREEN_SPEC.texture("reel_time_pikachu.png")
        private val REEL_TIME_WINDOW_TEXTURE = SCREEN_SPEC.texture("reel_time/window.png")
        private val REEL_TIME_MACHINE_ANTENNAE_TEXTURE =
            SCREEN_SPEC.texture("reel_time/machine_antennae.png")
        private val REEL_TIME_MACHINE_TEXTURE = SCREEN_SPEC.texture("reel_time/machine.png")
        private val REEL_TIME_BROKEN_MACHINE_TEXTURE =
            SCREEN_SPEC.texture("reel_time/machine_broken.png")
        private val REEL_TIME_SMOKE_TEXTURE = SCREEN_SPEC.texture("smoke.png")
        private val REEL_TIME_DUCK_TEXTURE = SCREEN_SPEC.texture("duck.png")
        private val REEL_TIME_SHADOW_TEXTURE = SCREEN_SPEC.texture("shadow.png")
        private val REEL_TIME_PIKA_AURA_LEFT_TEXTURE = SCREEN_SPEC.texture("pika_aura.png")
        private val REEL_TIME_PIKA_AURA_RIGHT_TEXTURE =
            SCREEN_SPEC.texture("reel_time/pika_aura_right.png")
        private val REEL_TIME_LARGE_BOLT_LEFT_TEXTURES = arrayOf(
            SCREEN_SPEC.texture("large_bolt/left_0.png"),
            SCREEN_SPEC.texture("large_bolt/left_1.png"),
        )
        private val REEL_TIME_LARGE_BOLT_RIGHT_TEXTURES = arrayOf(
            SCREEN_SPEC.texture("large_bolt/right_0.png"),
            SCREEN_SPEC.texture("large_bolt/right_1.png"),
        )
        private val REEL_TIME_EXPLOSION_TEXTURES = arrayOf(
            SCREEN_SPEC.texture("reel_time_explosion/0.png"),
            SCREEN_SPEC.texture("reel_time_explosion/1.png"),
        )
        private val LINE_TOP_TEXTURE = SCREEN_SPEC.texture("line_overlays/top.png")
        private val LINE_MIDDLE_TEXTURE = SCREEN_SPEC.texture("line_overlays/middle.png")
        private val LINE_BOTTOM_TEXTURE = SCREEN_SPEC.texture("line_overlays/bottom.png")
        private val LINE_NWSE_TEXTURE = SCREEN_SPEC.texture("line_overlays/nwse.png")
        private val LINE_NESW_TEXTURE = SCREEN_SPEC.texture("line_overlays/nesw.png")
        private val REEL_OVERLAY_TEXTURE = SCREEN_SPEC.texture("reel_overlay.png")
        private val REEL_BUTTON_PRESSED_TEXTURE = SCREEN_SPEC.texture("reel_button_pressed.png")
        private val PIKA_POWER_FIRST_TEXTURE = SCREEN_SPEC.texture("pika_power/bolt_first.png")
        private val PIKA_POWER_MIDDLE_TEXTURE = SCREEN_SPEC.texture("pika_power/bolt_middle.png")
        private val PIKA_POWER_LAST_TEXTURE = SCREEN_SPEC.texture("pika_power/bolt_last.png")
        private val SMOKE_BIG_TEXTURES = arrayOf(
            SCREEN_SPEC.texture("digital_smoke/big_nw.png"),
            SCREEN_SPEC.texture("digital_smoke/big_ne.png"),
            SCREEN_SPEC.texture("digital_smoke/big_sw.png"),
            SCREEN_SPEC.texture("digital_smoke/big_se.png"),
        )
        private val SMOKE_SMALL_TEXTURES = arrayOf(
            SCREEN_SPEC.texture("digital_smoke/small_nw.png"),
            SCREEN_SPEC.texture("digital_smoke/small_ne.png"),
            SCREEN_SPEC.texture("digital_smoke/small_sw.png"),
            SCREEN_SPEC.texture("digital_smoke/small_se.png"),
        )
        private val TOP_LIGHT_TEXTURES = arrayOf(
            SCREEN_SPEC.texture("top_lights/inside.png"),
            SCREEN_SPEC.texture("top_lights/middle.png"),
            SCREEN_SPEC.texture("top_lights/outside.png"),
        )

        /**
         * Highest bet; blockedByNoCoins treats a bet below this as able to take another coin.
         */
        private const val MAX_BET = 3
        private const val MAX_EXTRA_TURNS = 4
        /**
         * Caps how far displayedSpinTicks extrapolates ahead of the last sync.
         */
        private const val MAX_SYNC_LEAD_TICKS = 3
        /**
         * Largest backwards correction, in pixels, that becomes a shake in place instead of a
         * forward loop.
         */
        private const val MAX_SNAP_BACK_PIXELS = 48
        /**
         * Action ids carried in SlotMachineActionPacket.
         */
        private const val ACTION_BET_ONE = 0
        private const val ACTION_BET_MAX = 1
        private const val ACTION_A_BUTTON = 2
        private const val ACTION_B_BUTTON = 3
        private const val ACTION_SELECT = 4
        private const val ACTION_REEL_TIME_COMPLETE = 7

        private val BUTTON_BACKGROUND_ENABLED = 0xFFFF6239.toInt()
        private val BUTTON_BACKGROUND_DISABLED = 0xFFFB9075.toInt()
        private val BUTTON_BORDER_ENABLED = 0xFFAC3900.toInt()
        private val BUTTON_BORDER_DISABLED = 0xFFAF6A48.toInt()
        private val BUTTON_TEXT_ENABLED = 0xFFFFFFFF.toInt()
        private val BUTTON_TEXT_DISABLED = 0xFF888888.toInt()
        /**
         * Timing, in ticks, for the loss lock, the longest payout tally and the hold after a tally
         * ends.
         */
        private const val RESULT_LOCK_TICKS = 40
        private const val PAYOUT_TALLY_TICKS = 25
        private const val PAYOUT_HOLD_TICKS = 16
        /**
         * Darkening steps out of 16, used every 2 ticks to pulse winning lines between full and
         * half brightness.
         */
        private val MATCH_LINE_FLASH_SEQUENCE = intArrayOf(2, 4, 6, 8, 6, 4, 2, 0)
        private const val DISPLAY_TILE_SIZE = 8
        private const val DISPLAY_ATLAS_TILES_PER_ROW = 8
        /**
         * The atlas is 8 tiles (64 pixels) wide and 50 tiles (400 pixels) tall.
         */
        private const val DISPLAY_ATLAS_WIDTH = DISPLAY_ATLAS_TILES_PER_ROW * DISPLAY_TILE_SIZE
        private const val DISPLAY_ATLAS_HEIGHT = 50 * DISPLAY_TILE_SIZE
        /**
         * Each base is the previous base plus that object's tile count. REEL is 64 by 48, so 48
         * tiles, and TIME starts at 48. Pokéball frame 0 is 48 by 48, so 36 tiles, and frame 1
         * starts at 340. The D-pad uses 8 + 2 + 2 tiles, so frame 1 starts at 388.
         */
        private const val DISPLAY_REEL_BASE_TILE = 0
        private const val DISPLAY_TIME_BASE_TILE = 48
        private const val DISPLAY_INSERT_BASE_TILE = 64
        private const val DISPLAY_STOP_BASE_TILE = 80
        private const val DISPLAY_WIN_BASE_TILE = 96
        private const val DISPLAY_LOSE_BASE_TILE = 128
        private const val DISPLAY_BONUS_BASE_TILE = 160
        private const val DISPLAY_BIG_BASE_TILE = 176
        private const val DISPLAY_REG_BASE_TILE = 200
        private const val DISPLAY_A_BUTTON_0_BASE_TILE = 224
        private const val DISPLAY_A_BUTTON_1_BASE_TILE = 240
        private const val DISPLAY_SMOKE_BASE_TILE = 256
        private const val DISPLAY_REEL_TIME_NUMBER_BASE_TILE = 276
        private const val DISPLAY_POKEBALL_0_BASE_TILE = 304
        private const val DISPLAY_POKEBALL_1_BASE_TILE = 340
        private const val DISPLAY_DPAD_0_BASE_TILE = 376
        private const val DISPLAY_DPAD_1_BASE_TILE = 388
        /**
         * Logical rectangle of the digital display, clipped in drawDigitalDisplay.
         */
        private const val DISPLAY_CLIP_LEFT = 176
        private const val DISPLAY_CLIP_TOP = 32
        private const val DISPLAY_CLIP_RIGHT = 240
        private const val DISPLAY_CLIP_BOTTOM = 136
        private const val REEL_SYMBOL_HEIGHT = 24
        private const val SYMBOLS_PER_REEL = 21
        /**
         * Full strip length, 21 × 24 = 504 pixels; all tape offsets wrap at this.
         */
        private const val REEL_TAPE_HEIGHT = SYMBOLS_PER_REEL * REEL_SYMBOL_HEIGHT
        /**
         * Five slots of 24 pixels cycle per reel, enough to cover the 72-pixel window plus partial
         * symbols at both edges.
         */
        private const val REEL_VISIBLE_LOOP_HEIGHT = REEL_SYMBOL_HEIGHT * 5
        private const val REEL_NORMAL_SPEED_PIXELS = 8
        private const val REEL_HALF_SPEED_PIXELS = 4
        private const val REEL_QUARTER_SPEED_PIXELS = 2
        private const val NORMAL_REEL_STOP_SHOCK = 4
        private const val SHORT_REEL_STOP_SHOCK = 2
        private const val LONG_REEL_STOP_SHOCK = 8
        private const val BGM_VOLUME = 0.5f
        private const val GAME_CORNER_MUSIC_ENABLED = false
        private const val REEL_TIME_MUSIC_ENABLED = true
        private const val REEL_BASE_CENTER_Y = 28
        private const val REEL_VISIBLE_TOP = 40
        /**
         * Reel windows span Y 40 to 112, three symbols tall.
         */
        private const val REEL_VISIBLE_BOTTOM = REEL_VISIBLE_TOP + REEL_SYMBOL_HEIGHT * 3
        private val REEL_CENTER_X = intArrayOf(48, 88, 128)
        /**
         * Pressed overlays sit at Y 121, one tile plus one pixel below the reel windows.
         */
        private const val REEL_BUTTON_OVERLAY_Y = REEL_VISIBLE_BOTTOM + DISPLAY_TILE_SIZE + 1
        private const val REEL_BUTTON_OVERLAY_W = 14
        private const val REEL_BUTTON_OVERLAY_H = 15
        private val REEL_BUTTON_OVERLAY_X = intArrayOf(40, 80, 120)
        private val STOP_LETTER_CENTERS = intArrayOf(184, 200, 216, 232)

        private const val TOP_LIGHT_FRAME_TICKS = 5
        private val TOP_LIGHT_SEQUENCE = intArrayOf(1, 2, 1, 0)
        private const val SMOKE_TEXTURE_TICKS = 16
        private const val REEL_TIME_PIKACHU_FRAME_SIZE = 64
        /**
         * The Pikachu sheet stacks five 64-pixel frames vertically.
         */
        private const val REEL_TIME_PIKACHU_SHEET_HEIGHT = REEL_TIME_PIKACHU_FRAME_SIZE * 5
        /**
         * Order of numbers around the Reel Time reel; reelTimePixelOffsetForDraw searches it to
         * land on a draw.
         */
        private val REEL_TIME_SYMBOLS = intArrayOf(1, 0, 5, 4, 3, 2)
        private const val REEL_TIME_SYMBOL_COUNT = 6
        private const val REEL_TIME_SYMBOL_HEIGHT = 20
        private const val REEL_TIME_NUMBER_SIZE = 16
        /**
         * The number reel loops every 6 × 20 = 120 pixels.
         */
        private const val REEL_TIME_REEL_HEIGHT = REEL_TIME_SYMBOL_COUNT * REEL_TIME_SYMBOL_HEIGHT
        private const val REEL_TIME_NUMBER_VISIBLE_SPRITES = 2
        private const val REEL_TIME_SPIN_SPEED = 5
        private const val REEL_TIME_ENERGY_START_TICK = 85
        private const val REEL_TIME_LEFT_BOLT_INITIAL_DELAY = 8
        private const val REEL_TIME_BOLT_CYCLE_TICKS = 40
        private const val REEL_TIME_BOLT_VISIBLE_TICKS = 8
        private const val REEL_TIME_BOLT_FRAME_TICKS = 4
        private const val REEL_TIME_NUMBER_X = 160
        private const val REEL_TIME_NUMBER_CLIP_TOP = 68
        /**
         * The number window spans Y 68 to 88, tall enough for one 16-pixel number sprite.
         */
        private const val REEL_TIME_NUMBER_CLIP_BOTTOM = DISPLAY_CLIP_BOTTOM - 48
        private const val REEL_TIME_EXPLOSION_FRAME_TICKS = 16
        private const val REEL_TIME_EXPLOSION_INITIAL_SHAKE = 4
        private const val REEL_TIME_EXPLOSION_SHAKE_STEP_TICKS = 32
        /**
         * Reel Time timeline in scene ticks: ease starts at 150, explosion at 186, success reveal
         * at 230, broken machine at 282, and auto-complete at 318 for success or 338 for failure.
         */
        private const val REEL_TIME_LAND_START_TICK = 150
        private const val REEL_TIME_EXPLOSION_TICK = 186
        private const val REEL_TIME_FAILURE_TICK = 282
        private const val REEL_TIME_REACTION_TICK = 230
        private const val REEL_TIME_SMOKE_DURATION = 56
        private const val REEL_TIME_SMOKE_GROW_TICKS = 16
        private const val REEL_TIME_SUCCESS_AUTO_CLOSE_TICK = 318
        private const val REEL_TIME_FAILURE_AUTO_CLOSE_TICK = 338
        private const val REEL_SHAKE_STEP_TICKS = 4
        // Reel Time trigger odds out of 256, indexed by Pika Power bolts.
        private val REEL_TIME_TRIGGER_ODDS = intArrayOf(
            0, 4, 8, 12, 16, 24, 32, 40, 52, 64, 80, 96, 112, 144, 176, 208, 256,
        )
        /**
         * Meter length and top index of the trigger-odds table, which has 17 entries for 0..16
         * bolts.
         */
        private const val MAX_PIKA_POWER_BOLTS = 16
        private const val PIKA_POWER_X = 24
        private const val PIKA_POWER_Y = 16
        /**
         * Angle steps per tick on the 256-step duck circle.
         */
        private const val DUCK_SPEED = 2
        /**
         * Ticks the no-coins dialog stays up unless dismissed first.
         */
        private const val NO_COINS_VISIBLE_TICKS = 80
        private const val REEL_TIME_DISPLAY_START_TICK = 230
        private val DUCK_PHASES = intArrayOf(0, 64, 128, 192)
        private val SMOKE_SMALL_X_OFFSETS = intArrayOf(4, -4, 4, -4)
        private val SMOKE_SMALL_Y_OFFSETS = intArrayOf(4, 4, -4, -4)
        private val NO_COINS_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.slot_machine.no_coins.1",
            "text.cobblemonminigames.slot_machine.no_coins.2",
        )
        private val INFO_TEXT_KEYS = arrayOf(
            "text.cobblemonminigames.slot_machine.info.title",
            "text.cobblemonminigames.slot_machine.info.1",
            "text.cobblemonminigames.slot_machine.info.2",
            "text.cobblemonminigames.slot_machine.info.3",
            "text.cobblemonminigames.slot_machine.info.4",
            "text.cobblemonminigames.slot_machine.info.5",
        )

        // Symbol ids on each reel strip, indexed by reel position.
        private val REEL_STRIPS = arrayOf(
            intArrayOf(
                0,
                4,
                2,
                6,
                5,
                3,
                1,
                3,
                4,
                5,
                6,
                2,
                0,
                5,
                3,
                6,
                2,
                1,
                5,
                3,
                6,
            ),
            intArrayOf(
                0,
                4,
                6,
                3,
                2,
                4,
                6,
                5,
                5,
                3,
                1,
                3,
                6,
                4,
                2,
                3,
                6,
                4,
                3,
                6,
                4,
            ),
            intArrayOf(
                0,
                5,
                1,
                6,
                3,
                2,
                6,
                3,
                5,
                2,
                6,
                3,
                2,
                5,
                6,
                3,
                2,
                5,
                6,
                3,
                4,
            ),
        )

        /**
         * Bottom row at Y 144. Bet and Max are disabled while spinning, in Reel Time or under the
         * result lock; Info is disabled while spinning or in Reel Time; Quit is always enabled.
         */
        private val BOTTOM_BUTTONS = listOf(
            ClickZone(
                26,
                DISPLAY_CLIP_TOP + 112,
                42,
                16,
                ACTION_BET_ONE,
                "text.cobblemonminigames.slot_machine.button.bet",
                { !spinning && !reelTimeActive && !resultLocked() },
            ),
            ClickZone(
                74,
                DISPLAY_CLIP_TOP + 112,
                42,
                16,
                ACTION_BET_MAX,
                "text.cobblemonminigames.slot_machine.button.max",
                { !spinning && !reelTimeActive && !resultLocked() },
            ),
            ClickZone(
                122,
                DISPLAY_CLIP_TOP + 112,
                48,
                16,
                ACTION_SELECT,
                "text.cobblemonminigames.slot_machine.button.info",
                { !spinning && !reelTimeActive },
            ),
            ClickZone(
                176,
                DISPLAY_CLIP_TOP + 112,
                48,
                16,
                ACTION_B_BUTTON,
                "text.cobblemonminigames.slot_machine.button.quit",
            ),
        )

        /**
         * Sole clickable zone while the info panel is open; clicking it sends the B action.
         */
        private val INFO_BACK_BUTTON = ClickZone(
            96,
            DISPLAY_CLIP_TOP + 112,
            48,
            16,
            ACTION_B_BUTTON,
            "text.cobblemonminigames.slot_machine.button.back",
        )

        /**
         * Zones under each reel sending A with that reel's drawn position. Any of them starts a
         * spin when idle with a bet placed; during a spin only the next reel to stop is enabled;
         * none respond under the result lock.
         */
        private val REEL_STOP_BUTTONS = listOf(
            ClickZone(
                32,
                REEL_VISIBLE_BOTTOM,
                32,
                24,
                ACTION_A_BUTTON,
                enabled = { (!spinning && bet > 0 || currentStoppingReel() == 0) && !resultLocked() },
                value = { currentAButtonValueFor(0) },
            ),
            ClickZone(
                72,
                REEL_VISIBLE_BOTTOM,
                32,
                24,
                ACTION_A_BUTTON,
                enabled = { (!spinning && bet > 0 || currentStoppingReel() == 1) && !resultLocked() },
                value = { currentAButtonValueFor(1) },
            ),
            ClickZone(
                112,
                REEL_VISIBLE_BOTTOM,
                32,
                24,
                ACTION_A_BUTTON,
                enabled = { (!spinning && bet > 0 || currentStoppingReel() == 2) && !resultLocked() },
                value = { currentAButtonValueFor(2) },
            ),
        )

        /**
         * Reel buttons are tested before the bottom row, and mouseClicked takes the first enabled
         * zone under the cursor.
         */
        private val CLICK_ZONES = REEL_STOP_BUTTONS + BOTTOM_BUTTONS

        /**
         * Remainder that is non-negative for a positive modulus: floorMod(-10, 504) is 494, where
         * % alone would give -10.
         */
        private fun floorMod(value: Int, mod: Int): Int {
            return (value % mod + mod) % mod
        }
    }
}
