/*
 * Client-side gacha machine screen that mirrors server state and turns player input into actions.
 * Each GachaStatePacket passed to applyState overwrites the local copy of balance, wager, phase,
 * odds and result, and a local tick counter drives every animation, anchored to the server's
 * remaining phase ticks during a spin. render draws either the machine view with panels, digits,
 * the blinking pull button and rotating odds, or, from REVEAL_SCENE_TICK of a spin through the
 * result phase, the reveal scene with ball, white flash, particles and the rising reward. Keys,
 * clicks and scrolls become GachaActionPacket actions; the screen closes itself only on a QUIT
 * state, and otherwise sends a quit action when removed.
 */
package com.talvario.cobblemonminigames.games.gacha

import com.talvario.cobblemonminigames.client.gui.drawProfilePokemonSilhouette
import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import com.talvario.cobblemonminigames.client.ui.noCoinsDialogLines
import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout
import com.talvario.cobblemonminigames.client.ui.widget.ArcadeDialog
import com.talvario.cobblemonminigames.client.ui.widget.TextAlign
import com.talvario.cobblemonminigames.client.ui.widget.UiLabel
import com.talvario.cobblemonminigames.client.ui.widget.UiPanel
import com.talvario.cobblemonminigames.client.ui.widget.UiPanelStyle
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.games.gacha.network.GachaActionPacket
import com.talvario.cobblemonminigames.games.gacha.network.GachaStatePacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.math.fromEulerXYZDegrees
import com.mojang.blaze3d.platform.InputConstants
import dev.architectury.networking.NetworkManager
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Balance and wager are never changed locally, only copied from server states in applyState; input
 * merely requests changes.
 */
@OnlyIn(Dist.CLIENT)
class GachaScreen(initialMachine: GachaMachine) : Screen(Component.translatable("text.cobblemonminigames.gacha.title")) {
    /**
     * Maps real mouse and screen coordinates to the logical coordinates that every blit and hit
     * test below uses; resized each frame in render.
     */
    private val viewport = SCREEN_SPEC.createViewport()
    private var machine = initialMachine
    /**
     * Long on the wire, but clamped to 0..9999 for the four-digit display.
     */
    private var balance = 0L
    private var wager = 0
    private var minWager = 0
    /**
     * Placeholders until the first state arrives; with maxWager at or below minWager the wager
     * counts as fixed.
     */
    private var maxWager = 9_999
    /**
     * Compared only against the GachaController PHASE_ constants.
     */
    private var phase = 0
    /**
     * Basis points: 10_000 means 100%, so 250 shows as 2.5%.
     */
    private var newChanceBasisPoints = 0
    /**
     * Indexed by GachaRarity ordinal; a missing index reads as 0 in rotatingOdds, which hides that
     * rarity's page.
     */
    private var rarityBasisPoints = List(GachaRarity.entries.size) { 0 }
    /**
     * Species identifier string; if it fails to parse or resolve, no model is drawn and the raw
     * string is shown as the name.
     */
    private var resultSpecies = ""
    private var resultAspects = emptySet<String>()
    private var resultRarity = GachaRarity.COMMON
    private var resultIsNew = false
    private var resultShiny = false
    private var resultSpecialAspect = false
    /**
     * EMPTY marks a Pokémon result; drawReward and drawResultWindow branch on it.
     */
    private var resultItem = ItemStack.EMPTY
    private var resultItemQuantity = 0
    private var showsNewChance = true
    private var rarestItem = ItemStack.EMPTY
    private var rarestItemBasisPoints = 0
    /**
     * Server status code; drawStatus maps known codes to text and shows the ready text for
     * anything else.
     */
    private var message = "READY"
    /**
     * Index into DIGIT_VALUES: 0 is the thousands digit, 3 the ones digit.
     */
    private var selectedDigit = 3
    /**
     * Counts client ticks since the screen was created; every animation frame and the no-coins
     * timer derive from it.
     */
    private var localTick = 0
    /**
     * Local tick at which the current spin counts as started, derived in applyState from the
     * server's phaseTicks.
     */
    private var spinStartedTick = 0
    /**
     * Set when the server asked for the close, so removed() does not send a quit action back.
     */
    private var closingFromServer = false
    private var renderablePokemon: RenderablePokemon? = null
    /**
     * Species plus sorted aspects of the model currently built, used to skip rebuilding on
     * unchanged states.
     */
    private var renderableSignature = ""
    /**
     * Animation state for the model; replaced whenever the model changes.
     */
    private var modelState: FloatingState = FloatingState()
    /**
     * Starts NO_COINS_VISIBLE_TICKS in the past so the dialog is hidden at tick 0: 0 - (-80) is
     * 80, which is not below 80.
     */
    private var noCoinsShownTick = -NO_COINS_VISIBLE_TICKS
    private var noCoinsDismissed = false
    private var noCoinsDialog: ArcadeDialog? = null
    /**
     * Wager the cached dialog text was built with; -1 forces the first build.
     */
    private var noCoinsDialogCost = -1

    private val resultNameLabel =
        UiLabel(
            x = 40,
            y = RESULT_NAME_Y,
            width = 160,
            text = Component.empty(),
            color = 0xFF565972.toInt(),
            shadow = false,
            shadowColor = 0xFF2E2C3B.toInt(),
        )
    /**
     * White by default; drawResultWindow recolors it for each result's rarity.
     */
    private val resultRarityLabel =
        UiLabel(
            40,
            RESULT_DETAIL_Y,
            160,
            Component.empty(),
            align = TextAlign.LEFT,
            color = rarityColor(GachaRarity.COMMON),
            shadow = false,
            shadowColor = BLACK_TEXT_SHADOW,
        )
    private val resultNewLabel = createResultDetailLabel()
    private val resultShinyLabel = createResultDetailLabel()
    private val resultAspectLabel = createResultDetailLabel()
    /**
     * Fixed set of detail labels; layoutResultMetadata hides them all and re-shows only those in
     * use, in list order.
     */
    private val resultMetadataLabels =
        listOf(resultRarityLabel, resultNewLabel, resultShinyLabel, resultAspectLabel)
    /**
     * One panel holds the name label and every detail label; their text, position and visibility
     * are rewritten each frame before the panel renders.
     */
    private val resultPanel =
        UiPanel(
                RESULT_PANEL_LEFT,
                RESULT_PANEL_TOP,
                RESULT_PANEL_RIGHT - RESULT_PANEL_LEFT,
                RESULT_PANEL_BOTTOM - RESULT_PANEL_TOP,
                UiPanelStyle.WINDOW,
            )
            .also { panel ->
                panel.add(resultNameLabel)
                resultMetadataLabels.forEach(panel::add)
            }

    /**
     * The only place localTick advances; render adds partialTick where smooth motion is needed.
     */
    override fun tick() {
        localTick++
    }

    /**
     * Replaces the whole local view with the server's state; nothing is merged, every field is
     * overwritten by each packet.
     */
    fun applyState(packet: GachaStatePacket) {
        // Handled before any field is copied. The flag is set before setScreen(null) because
        // closing calls removed(), which would otherwise send a quit action back.
        if (packet.message == "QUIT") {
            closingFromServer = true
            minecraft?.setScreen(null)
            return
        }
        // An out-of-range machine index keeps the current machine instead of failing.
        machine = GachaMachine.entries.getOrElse(packet.machine) { machine }
        balance = packet.balance
        wager = packet.wager
        minWager = packet.minWager
        maxWager = packet.maxWager
        phase = packet.phase
        newChanceBasisPoints = packet.newChanceBasisPoints
        showsNewChance = packet.showsNewChance
        rarestItem = packet.rarestItem
        rarestItemBasisPoints = packet.rarestItemBasisPoints
        rarityBasisPoints = packet.rarityBasisPoints
        resultSpecies = packet.resultSpecies
        resultAspects = packet.resultAspects.toSet()
        // Out-of-range rarity indexes fall back to COMMON.
        resultRarity = GachaRarity.entries.getOrElse(packet.resultRarity) { GachaRarity.COMMON }
        resultIsNew = packet.resultIsNew
        resultShiny = packet.resultShiny
        resultSpecialAspect = packet.resultSpecialAspect
        resultItem = packet.resultItem
        resultItemQuantity = packet.resultItemQuantity
        message = packet.message
        // Restarts the dialog only when it is not already showing, so repeated NO_COINS states do
        // not stretch the 80-tick window.
        if (message == "NO_COINS" && !shouldShowNoCoinsWindow()) showNoCoins()
        // Anchors the spin to the server: if phaseTicks is 10 below DURATION_TICKS,
        // spinStartedTick becomes localTick - 10 and spinElapsed starts at 10. The clamp keeps
        // that offset within 0..DURATION_TICKS whatever phaseTicks holds.
        if (phase == GachaController.PHASE_SPINNING) {
            spinStartedTick =
                localTick -
                    (GachaAnimationTimeline.DURATION_TICKS - packet.phaseTicks).coerceIn(
                        0,
                        GachaAnimationTimeline.DURATION_TICKS,
                    )
        }
        // Must run after the result fields are copied, since its signature is built from them.
        updateRenderablePokemon()
    }

    override fun render(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        // The window frame is drawn in screen space first, then the viewport is resized for the
        // current screen before clipped logical drawing begins.
        SCREEN_SPEC.drawWindow(graphics, viewport, width, height, title, "window_${machine.id}")
        SCREEN_SPEC.updateViewport(viewport, width, height)
        viewport.begin(graphics, scissor = true)
        drawGame(graphics, partialTick)
        // The dialog draws over the game and gets logical mouse coordinates, the same as clicks
        // do.
        if (shouldShowNoCoinsWindow()) {
            noCoinsDialog().render(
                graphics,
                viewport.toLogicalX(mouseX),
                viewport.toLogicalY(mouseY),
                partialTick,
            )
        }
        viewport.end(graphics, scissor = true)
    }

    override fun renderBackground(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        // Intentionally empty; the window is drawn in render().
    }

    private fun drawGame(
        graphics: GuiGraphics,
        partialTick: Float,
    ) {
        // The reveal scene fully replaces the machine view rather than drawing over it.
        if (isRevealScene()) {
            drawRevealScene(graphics, partialTick)
            return
        }

        // backgroundTexture swaps to left and right variants on a few elapsed ticks.
        graphics.blit(backgroundTexture(), 0, 0, 0f, 0f, SCREEN_WIDTH, SCREEN_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT)
        drawMachineAnimation(graphics)
        drawControls(graphics)
        drawStatus(graphics)
    }

    private fun drawMachineAnimation(graphics: GuiGraphics) {
        // Four frames of 15 ticks each: at localTick 75, 75 / 15 = 5 and 5 % 4 = 1, so the second
        // 32-pixel row is used. All three mascots share the frame.
        val mascotFrame = localTick / 15 % 4
        MASCOT_X.forEach { x ->
            graphics.blit(machineTexture("mascot"), x, MASCOT_Y, 0f, (mascotFrame * MASCOT_SIZE).toFloat(), MASCOT_SIZE, MASCOT_SIZE, MASCOT_SIZE, 128)
        }
        // Same scheme with 30 ticks per frame, stacked vertically in a 128-pixel-tall sheet.
        val digitalFrame = localTick / 30 % 4
        graphics.blit(DIGITAL_TEXT, DIGITAL_TEXT_X, DIGITAL_TEXT_Y, 0f, (digitalFrame * DIGITAL_TEXT_HEIGHT).toFloat(), DIGITAL_TEXT_WIDTH, DIGITAL_TEXT_HEIGHT, DIGITAL_TEXT_WIDTH, 128)
        graphics.blit(LOTTERY_TITLE, TITLE_X, TITLE_Y, 0f, 0f, TITLE_SIZE, TITLE_SIZE, TITLE_SIZE, TITLE_SIZE)
        val knobFrame = knobFrame()
        graphics.blit(KNOB, KNOB_X, KNOB_Y, 0f, (knobFrame * KNOB_SIZE).toFloat(), KNOB_SIZE, KNOB_SIZE, KNOB_SIZE, 128)
    }

    private fun drawControls(graphics: GuiGraphics) {
        graphics.blit(machineTexture("balance_panel"), BALANCE_PANEL_X, PANEL_Y, 0f, 0f, PANEL_SIZE, PANEL_SIZE, PANEL_SIZE, PANEL_SIZE)
        // Alternates between two rows every 10 ticks.
        val wagerPanelFrame = localTick / 10 % 2
        graphics.blit(machineTexture("wager_panel"), WAGER_PANEL_X, PANEL_Y, 0f, (wagerPanelFrame * PANEL_SIZE).toFloat(), PANEL_SIZE, PANEL_SIZE, PANEL_SIZE, 128)
        // Frame 0 while spinning; otherwise it blinks between frames 1 and 2 every 10 ticks.
        val pullFrame =
            when {
                phase == GachaController.PHASE_SPINNING -> 0
                localTick / 10 % 2 == 0 -> 1
                else -> 2
            }
        graphics.blit(PULL_BUTTON, PULL_BUTTON_X, PULL_BUTTON_Y, 0f, (pullFrame * PULL_BUTTON_HEIGHT).toFloat(), PULL_BUTTON_WIDTH, PULL_BUTTON_HEIGHT, 64, 96)
        // Balance is a Long, so it is clamped before narrowing to Int for display.
        drawDigits(graphics, balance.coerceIn(0, 9_999).toInt(), BALANCE_DIGITS_X, BALANCE_DIGITS_Y, BALANCE_DIGITS)
        drawDigits(graphics, wager, WAGER_DIGITS_X, WAGER_DIGITS_Y, WAGER_DIGITS)
        // The selection arrows show only while the wager can change and no spin runs; they sit
        // over the selected digit column.
        if (phase != GachaController.PHASE_SPINNING && !isWagerFixed) {
            val arrowFrame = localTick / 20 % 2
            graphics.blit(ARROWS, WAGER_DIGITS_X + selectedDigit * DIGIT_WIDTH, ARROWS_Y, 0f, (arrowFrame * 32).toFloat(), DIGIT_WIDTH, 32, DIGIT_WIDTH, 128)
        }
    }

    private fun drawStatus(graphics: GuiGraphics) {
        // Unlisted codes, including READY and NO_COINS, fall through to the ready text showing
        // either the fixed cost or the allowed range.
        val status =
            when (message) {
                "RESULT" -> Component.translatable("text.cobblemonminigames.gacha.result")
                "NO_ITEMS" -> Component.translatable("text.cobblemonminigames.gacha.no_items")
                "SPINNING" -> Component.translatable("text.cobblemonminigames.gacha.spinning")
                "AWARD_FAILED" -> Component.translatable("text.cobblemonminigames.gacha.award_failed")
                "EMPTY_POOL" -> Component.translatable("text.cobblemonminigames.gacha.empty_pool")
                "CONFLICTING_LISTS" -> Component.translatable("text.cobblemonminigames.gacha.conflicting_lists")
                "DISABLED" -> Component.translatable("text.cobblemonminigames.gacha.disabled")
                "UNAVAILABLE" -> Component.translatable("text.cobblemonminigames.gacha.unavailable")
                else ->
                    if (isWagerFixed) {
                        Component.translatable("text.cobblemonminigames.gacha.ready_fixed", minWager)
                    } else {
                        Component.translatable("text.cobblemonminigames.gacha.ready", minWager, maxWager)
                    }
            }
        graphics.drawCenteredString(font, status, MESSAGE_CENTER_X, MESSAGE_Y, 0xFFFFFFFF.toInt())
        // A second line cycles through odds pages; see rotatingOdds.
        val odds = rotatingOdds()
        graphics.drawCenteredString(font, odds, MESSAGE_CENTER_X, ODDS_Y, 0xFFFFE38A.toInt())
    }

    private fun drawRevealScene(
        graphics: GuiGraphics,
        partialTick: Float,
    ) {
        graphics.blit(REVEAL_BACKGROUND, 0, 0, 0f, 0f, SCREEN_WIDTH, SCREEN_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT)
        // In the result phase the reveal is shown finished: full progress, and infinite release
        // time so the model cross-fade is complete.
        if (phase == GachaController.PHASE_RESULT) {
            drawReward(graphics, partialTick, 1f, Float.POSITIVE_INFINITY)
            drawResultWindow(graphics, partialTick)
            return
        }

        // elapsed stays whole for the discrete ball frames, while animationTick adds partialTick
        // so release effects move smoothly between ticks.
        val elapsed = spinElapsed()
        val animationTick = elapsed + partialTick
        // The ball is drawn only while the timeline gives a position for this tick.
        GachaAnimationTimeline.pokeballY(elapsed)?.let { y ->
            val frame = GachaAnimationTimeline.pokeballFrame(elapsed)
            graphics.blit(POKEBALL, 112, y, 0f, (frame * 16).toFloat(), 16, 16, 16, 192)
        }
        // revealProgress reaches 1 seventeen ticks after the ball opens; 8.5 ticks after, it is
        // 0.5.
        if (animationTick >= GachaAnimationTimeline.BALL_OPEN_TICK) {
            val releaseElapsed = animationTick - GachaAnimationTimeline.BALL_OPEN_TICK
            val revealProgress =
                (
                    releaseElapsed /
                        17
                ).coerceIn(0f, 1f)
            // Call order sets layering: flash first, particles over it, reward on top.
            drawReleasePaletteFade(graphics, releaseElapsed)
            drawReleaseParticles(graphics, releaseElapsed)
            drawReward(graphics, partialTick, revealProgress, releaseElapsed)
        }
    }

    private fun drawReleasePaletteFade(
        graphics: GuiGraphics,
        releaseElapsed: Float,
    ) {
        // Rises with smoothStep over RELEASE_FADE_TICKS, falls back over the same span, then stays
        // 0; at half the first span the opacity is 0.5.
        val opacity =
            when {
                releaseElapsed < RELEASE_FADE_TICKS ->
                    smoothStep((releaseElapsed / RELEASE_FADE_TICKS).coerceIn(0f, 1f))
                releaseElapsed < RELEASE_FADE_TICKS * 2f ->
                    smoothStep(
                        (1f - (releaseElapsed - RELEASE_FADE_TICKS) / RELEASE_FADE_TICKS)
                            .coerceIn(0f, 1f),
                    )
                else -> 0f
            }
        if (opacity > 0f) {
            // Opacity becomes the alpha byte over white: full opacity gives 0xFFFFFFFF, 0.5 gives
            // alpha 128.
            graphics.fill(
                0,
                0,
                SCREEN_WIDTH,
                SCREEN_HEIGHT,
                ((opacity * 255f).roundToInt() shl 24) or 0x00FFFFFF,
            )
        }
    }

    private fun drawReleaseParticles(
        graphics: GuiGraphics,
        releaseElapsed: Float,
    ) {
        // Particles fly out in eight directions; each particle starts one frame
        // after the previous one and moves outward as it ages.
        val animationFrame = releaseElapsed * 3f
        // Three animation frames per tick: at releaseElapsed 2 the frame is 6, so particles 0 to 6
        // are visible and particle 0, aged 6, sits 12 pixels from the centre.
        for (particle in 0 until RELEASE_PARTICLE_COUNT) {
            val age = animationFrame - particle
            // Particles not yet born or older than 25 frames are skipped.
            if (age < 0f || age >= RELEASE_PARTICLE_LIFETIME_FRAMES) continue
            // Eight directions 45 degrees apart; particles i and i + 8 share a direction but start
            // 8 frames apart. Angle 0 points straight down because sin feeds x and cos feeds y.
            val angle = (particle % 8) * Math.PI / 4.0
            val distanceFromBall = age * 2f
            val x = RELEASE_PARTICLE_X + sin(angle).toFloat() * distanceFromBall
            val y = RELEASE_PARTICLE_Y + cos(angle).toFloat() * distanceFromBall
            // The age cycles through the six-entry frame pattern.
            val frame = RELEASE_PARTICLE_FRAMES[age.toInt() % RELEASE_PARTICLE_FRAMES.size]
            graphics.blit(
                RELEASE_PARTICLES,
                x.roundToInt() - RELEASE_PARTICLE_SIZE / 2,
                y.roundToInt() - RELEASE_PARTICLE_SIZE / 2,
                0f,
                (frame * RELEASE_PARTICLE_SIZE).toFloat(),
                RELEASE_PARTICLE_SIZE,
                RELEASE_PARTICLE_SIZE,
                RELEASE_PARTICLE_SIZE,
                RELEASE_PARTICLE_SIZE * 8,
            )
        }
    }

    private fun drawReward(
        graphics: GuiGraphics,
        partialTick: Float,
        revealProgress: Float,
        releaseElapsed: Float,
    ) {
        if (resultItem.isEmpty) {
            drawPokemon(graphics, partialTick, revealProgress, releaseElapsed)
        } else {
            drawItem(graphics, revealProgress)
        }
    }

    private fun drawItem(
        graphics: GuiGraphics,
        revealProgress: Float,
    ) {
        // Nothing shows before the release starts.
        if (revealProgress <= 0f) return
        val pose = graphics.pose()
        pose.pushPose()
        // The arc dips by up to 12 pixels mid-reveal. At progress 0.5 the arc is -12, y is 82 +
        // (60 - 82) * 0.5 - 12 = 59, and scale is 3 * 0.575 = 1.725.
        val arc = -sin(revealProgress * PI).toFloat() * 12f
        pose.translate(
            MODEL_X + arc,
            ITEM_START_Y + (ITEM_CENTER_Y - ITEM_START_Y) * revealProgress + arc,
            0f,
        )
        val scale = ITEM_SCALE * (0.15f + revealProgress * 0.85f)
        pose.scale(scale, scale, scale)
        graphics.renderItem(resultItem, -8, -8)
        pose.popPose()
    }

    private fun drawPokemon(
        graphics: GuiGraphics,
        partialTick: Float,
        revealProgress: Float,
        releaseElapsed: Float,
    ) {
        if (revealProgress <= 0f) return
        // Nothing is drawn when the species could not be resolved to a model.
        val pokemon = renderablePokemon ?: return
        val pose = graphics.pose()
        pose.pushPose()
        val arc = -sin(revealProgress * PI).toFloat() * 12f
        // Rises from ITEM_START_Y to MODEL_Y with the same arc and growth from 15% scale as
        // drawItem.
        val modelY = ITEM_START_Y + (MODEL_Y - ITEM_START_Y) * revealProgress + arc
        pose.translate(MODEL_X + arc, modelY, 0f)
        val scale = MODEL_SCALE * (0.15f + revealProgress * 0.85f)
        pose.scale(scale, scale, scale)
        // Cross-fade from the pink silhouette to the textured model.
        val textureAlpha =
            smoothStep(
                ((releaseElapsed - RELEASE_FADE_TICKS) / RELEASE_FADE_TICKS)
                    .coerceIn(0f, 1f),
            )
        // The textured model only starts fading in once the white flash has peaked at
        // RELEASE_FADE_TICKS, and is fully opaque at twice that.
        val silhouetteAlpha = 1f - textureAlpha
        // Each layer is drawn inside its own push/pop on top of the shared translate and scale; a
        // layer with zero alpha is skipped.
        if (silhouetteAlpha > 0f) {
            pose.pushPose()
            drawProfilePokemonSilhouette(
                renderablePokemon = pokemon,
                matrixStack = pose,
                rotation = Quaternionf(MODEL_ROTATION),
                state = modelState,
                partialTicks = partialTick,
                red = RELEASE_PINK_RED,
                green = RELEASE_PINK_GREEN,
                blue = RELEASE_PINK_BLUE,
                alpha = silhouetteAlpha,
            )
            pose.popPose()
        }
        if (textureAlpha > 0f) {
            pose.pushPose()
            drawProfilePokemon(
                renderablePokemon = pokemon,
                matrixStack = pose,
                rotationQuaternion = Quaternionf(MODEL_ROTATION),
                state = modelState,
                partialTicks = partialTick,
                alpha = textureAlpha,
            )
            pose.popPose()
        }
        pose.popPose()
    }

    private fun drawResultWindow(
        graphics: GuiGraphics,
        partialTick: Float,
    ) {
        // Rarity keys become display text, "ultra-rare" turning into "ULTRA RARE".
        val rarity = Component.literal(resultRarity.configKey.replace('-', ' ').uppercase())
        // Pokémon results show the name plus rarity, new, shiny and aspect details; item results
        // show only the rarity.
        if (resultItem.isEmpty) {
            resultNameLabel.text =
                Component
                    .translatable("text.cobblemonminigames.gacha.result")
                    .append(" ")
                    .append(pokemonResultName())
            layoutResultMetadata(pokemonResultMetadata(rarity))
        } else {
            resultNameLabel.text =
                Component
                    .translatable("text.cobblemonminigames.gacha.item_result")
                    .append(" ")
                    .append(GachaItemAward.displayName(resultItem, resultItemQuantity))
            layoutResultMetadata(listOf(resultRarityLabel to rarity))
        }
        // Recolored every frame since the same label serves every rarity.
        resultRarityLabel.color = rarityColor(resultRarity)
        resultPanel.render(graphics, -1, -1, partialTick)
    }

    /**
     * Resolves on each call; a string that does not parse as a ResourceLocation gives null instead
     * of throwing.
     */
    private fun resultSpecies(): Species? =
        runCatching { ResourceLocation.parse(resultSpecies) }
            .getOrNull()
            ?.let { PokemonSpecies.getByIdentifier(it) }

    /**
     * Falls back to the raw identifier string when the species is unknown.
     */
    private fun pokemonResultName(): Component = resultSpecies()?.translatedName ?: Component.literal(resultSpecies)

    private fun pokemonResultMetadata(rarity: Component): List<Pair<UiLabel, Component>> {
        val species = resultSpecies()
        // Null unless the pull applied a special aspect; when no named form matches, a generic
        // aspect text is used.
        val aspectName =
            if (!resultSpecialAspect) {
                null
            } else {
                // Use the name of the first non-standard form whose aspects all match the result.
                val formName =
                    species?.forms?.asSequence()
                        ?.filterNot { it === species.standardForm }
                        ?.filter { it.aspects.isNotEmpty() }
                        ?.firstOrNull { form -> resultAspects.containsAll(form.aspects) }
                        ?.name
                        ?.takeIf { it.isNotBlank() }
                formName
                    ?.let { Component.literal(formatAspect(it)) }
                    ?: Component.translatable("text.cobblemonminigames.gacha.aspect")
            }

        // This order is the left-to-right order in the panel, with rarity always first.
        return buildList {
            add(resultRarityLabel to rarity)
            if (resultIsNew) {
                add(resultNewLabel to Component.translatable("text.cobblemonminigames.gacha.new"))
            }
            if (resultShiny) {
                add(resultShinyLabel to Component.translatable("text.cobblemonminigames.gacha.shiny"))
            }
            if (aspectName != null) add(resultAspectLabel to aspectName)
        }
    }

    private fun layoutResultMetadata(metadata: List<Pair<UiLabel, Component>>) {
        // Widths come from the client font so the row can be centred in pixels.
        val font = checkNotNull(minecraft).font
        // Every entry after the first is prefixed with the separator, and the measured widths
        // include it.
        val labeledText =
            metadata.mapIndexed { index, (_, text) ->
                if (index == 0) text else Component.literal(RESULT_DETAIL_SEPARATOR).append(text)
            }
        val metadataWidth = labeledText.sumOf(font::width)
        // Centres the row in the 172-pixel panel: a 100-pixel row starts at 34 + (172 - 100) / 2 =
        // 70.
        var x = RESULT_PANEL_LEFT + ((RESULT_PANEL_RIGHT - RESULT_PANEL_LEFT) - metadataWidth) / 2
        // Hide every metadata label, then place the used ones side by side, centered in the panel.
        resultMetadataLabels.forEach { it.visible = false }
        metadata.zip(labeledText).forEach { (entry, text) ->
            val label = entry.first
            val width = font.width(text)
            label.text = text
            label.x = x
            label.width = width
            label.visible = true
            x += width
        }
    }

    private fun drawDigits(
        graphics: GuiGraphics,
        value: Int,
        x: Int,
        y: Int,
        texture: ResourceLocation,
    ) {
        // Always four digits: 42 becomes "0042", and each digit selects a 16-pixel row in a
        // ten-row strip.
        val digits = value.coerceIn(0, 9_999).toString().padStart(4, '0')
        digits.forEachIndexed { index, digit ->
            graphics.blit(texture, x + index * DIGIT_WIDTH, y, 0f, (digit.digitToInt() * DIGIT_HEIGHT).toFloat(), DIGIT_WIDTH, DIGIT_HEIGHT, DIGIT_WIDTH, DIGIT_HEIGHT * 10)
        }
    }

    override fun keyPressed(
        keyCode: Int,
        scanCode: Int,
        modifiers: Int,
    ): Boolean {
        // While the no-coins dialog shows it swallows every key; Escape dismisses it.
        if (shouldShowNoCoinsWindow()) {
            if (keyCode == InputConstants.KEY_ESCAPE) noCoinsDismissed = true
            return true
        }
        // Any key other than Escape and the quit binding; all are consumed except keys bound to
        // nothing here, which go to Screen.
        if (keyCode != InputConstants.KEY_ESCAPE && !KeybindsConfig.matches("gacha", "quit", keyCode)) {
            // The result view ignores every key but Escape and quit.
            if (phase == GachaController.PHASE_RESULT) return true
            when {
                // Digit selection is clamped to 0..3 and frozen during a spin.
                KeybindsConfig.matches("gacha", "left", keyCode) -> if (phase != GachaController.PHASE_SPINNING) selectedDigit = (selectedDigit - 1).coerceAtLeast(0)
                KeybindsConfig.matches("gacha", "right", keyCode) -> if (phase != GachaController.PHASE_SPINNING) selectedDigit = (selectedDigit + 1).coerceAtMost(3)
                // changeWager checks the phase itself.
                KeybindsConfig.matches("gacha", "up", keyCode) -> changeWager(1)
                KeybindsConfig.matches("gacha", "down", keyCode) -> changeWager(-1)
                KeybindsConfig.matches("gacha", "confirm", keyCode) -> pull()
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
            return true
        }
        // Escape or quit leaves the result view, otherwise sends the quit action; the screen is
        // not closed here, applyState closes it on a QUIT state.
        if (phase == GachaController.PHASE_RESULT) closeResult() else send(GachaController.ACTION_QUIT)
        return true
    }

    override fun mouseClicked(
        mouseX: Double,
        mouseY: Double,
        button: Int,
    ): Boolean {
        // Hit tests use logical coordinates, matching the blit positions.
        val x = viewport.toLogicalX(mouseX.toInt())
        val y = viewport.toLogicalY(mouseY.toInt())
        if (shouldShowNoCoinsWindow()) {
            // The dialog takes all clicks while showing; only the left button is forwarded to it.
            if (button == 0) noCoinsDialog().mouseClicked(x, y)
            return true
        }
        // Only the left button drives the machine; others go to Screen.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        // No machine input during the result or a spin.
        if (phase == GachaController.PHASE_RESULT) return true
        if (phase == GachaController.PHASE_SPINNING) return true
        when {
            // Clicking a digit selects its column: x = 220 gives (220 - 203) / 8 = 2, the tens
            // digit.
            x in WAGER_DIGITS_X until WAGER_DIGITS_X + DIGIT_WIDTH * DIGIT_COUNT &&
                y in WAGER_DIGITS_Y until WAGER_DIGITS_Y + DIGIT_HEIGHT -> {
                selectedDigit = ((x - WAGER_DIGITS_X) / DIGIT_WIDTH).coerceIn(0, DIGIT_COUNT - 1)
                return true
            }
            // Strip just above the digits: select the column and raise that digit by one step.
            x in WAGER_DIGITS_X until WAGER_DIGITS_X + DIGIT_WIDTH * DIGIT_COUNT &&
                y in ARROWS_Y until (ARROWS_Y + DIGIT_WIDTH) -> {
                selectedDigit = ((x - WAGER_DIGITS_X) / DIGIT_WIDTH).coerceIn(0, DIGIT_COUNT - 1)
                changeWager(1)
                return true
            }
            // Strip just below the digits: select the column and lower it.
            x in WAGER_DIGITS_X until WAGER_DIGITS_X + DIGIT_WIDTH * DIGIT_COUNT &&
                y in WAGER_DIGITS_Y + DIGIT_HEIGHT until WAGER_DIGITS_Y + DIGIT_HEIGHT + DIGIT_WIDTH -> {
                selectedDigit = ((x - WAGER_DIGITS_X) / DIGIT_WIDTH).coerceIn(0, DIGIT_COUNT - 1)
                changeWager(-1)
                return true
            }
            // Pull button rectangle; pull() still checks phase and balance.
            x in PULL_BUTTON_X until PULL_BUTTON_X + PULL_BUTTON_WIDTH && y in PULL_BUTTON_Y until PULL_BUTTON_Y + PULL_BUTTON_HEIGHT -> {
                pull()
                return true
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseScrolled(
        mouseX: Double,
        mouseY: Double,
        horizontalAmount: Double,
        verticalAmount: Double,
    ): Boolean {
        if (shouldShowNoCoinsWindow()) return true
        // Scrolling up adds one step of the selected digit, down subtracts one; only in the ready
        // phase.
        if (verticalAmount != 0.0 && phase == GachaController.PHASE_READY) {
            changeWager(if (verticalAmount > 0.0) 1 else -1)
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    /**
     * Escape is handled in keyPressed instead, so it can leave the result view or send the quit
     * action first.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    /**
     * The game keeps running while the machine is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Any close not started by the server, such as another screen replacing this one, still sends
     * the quit action.
     */
    override fun removed() {
        if (!closingFromServer) send(GachaController.ACTION_QUIT)
        super.removed()
    }

    /**
     * A range of one value, or an inverted one, means the wager cannot change.
     */
    private val isWagerFixed: Boolean
        get() = maxWager <= minWager

    private fun changeWager(direction: Int) {
        // The server applies the change; the delta is the selected digit's place value, so with
        // the hundreds digit selected, down sends -100.
        if (phase == GachaController.PHASE_READY && !isWagerFixed) send(GachaController.ACTION_CHANGE_WAGER, DIGIT_VALUES[selectedDigit] * direction)
    }

    private fun pull() {
        if (phase != GachaController.PHASE_READY) return
        // Checked locally as well, so an unaffordable pull shows the dialog without sending
        // anything.
        if (balance < wager) {
            showNoCoins()
            return
        }
        send(GachaController.ACTION_PULL)
    }

    private fun send(
        action: Int,
        delta: Int = 0,
    ) {
        // delta only carries a value for the wager change; every other action here sends 0.
        NetworkManager.sendToServer(GachaActionPacket(action, delta))
    }

    private fun closeResult() {
        // Stop the reveal sound before leaving the result.
        ArcadeSoundClient.stop(ModSounds.GACHA_REVEAL.get())
        send(GachaController.ACTION_CLOSE_RESULT)
    }

    /**
     * Clamped at 0 so a start tick ahead of localTick gives no negative time.
     */
    private fun spinElapsed(): Int = (localTick - spinStartedTick).coerceAtLeast(0)

    /**
     * The reveal scene starts partway through the spin, at REVEAL_SCENE_TICK, and continues
     * through the result phase.
     */
    private fun isRevealScene(): Boolean =
        phase == GachaController.PHASE_RESULT || (phase == GachaController.PHASE_SPINNING && spinElapsed() >= GachaAnimationTimeline.REVEAL_SCENE_TICK)

    private fun knobFrame(): Int {
        if (phase != GachaController.PHASE_SPINNING) return 0
        val elapsed = spinElapsed()
        // Outside a spin the knob rests at frame 0; during one it uses frame 1 from KNOB_TICK
        // until 13, frame 2 until SHAKE_TICK, frame 1 exactly on SHAKE_TICK, then 0.
        return when (elapsed) {
            in GachaAnimationTimeline.KNOB_TICK until 13 -> 1
            in 13 until GachaAnimationTimeline.SHAKE_TICK -> 2
            GachaAnimationTimeline.SHAKE_TICK -> 1
            else -> 0
        }
    }

    /**
     * When spinElapsed is 27 or 29 the left variant is used, on 28 or 30 the right one, otherwise
     * the plain background for this machine.
     */
    private fun backgroundTexture(): ResourceLocation =
        texture(
            "background_${machine.id}${when (spinElapsed()) {
                27,
                29,
                -> "_left"
                28,
                30,
                -> "_right"
                else -> ""
            }}.png",
        )

    /**
     * Per-machine textures: "mascot" on GREAT gives "mascot_great.png".
     */
    private fun machineTexture(name: String): ResourceLocation = texture("${name}_${machine.id}.png")

    private fun showNoCoins() {
        noCoinsShownTick = localTick
        noCoinsDismissed = false
    }

    /**
     * Shown for 80 ticks after showNoCoins unless dismissed by Escape or the dialog's own
     * callback.
     */
    private fun shouldShowNoCoinsWindow(): Boolean =
        !noCoinsDismissed &&
            localTick - noCoinsShownTick < NO_COINS_VISIBLE_TICKS

    private fun noCoinsDialog(): ArcadeDialog {
        // The dialog text includes the wager, so the cached dialog is reused only while the wager
        // is unchanged.
        noCoinsDialog?.let { if (noCoinsDialogCost == wager) return it }
        noCoinsDialogCost = wager
        val dialog =
            ArcadeDialog(
                120,
                72,
                160,
                88,
                null,
                emptyList(),
                { noCoinsDismissed = true },
                noCoinsDialogLines(
                    NO_COINS_TEXT_KEYS,
                    wager,
                ),
            )
        noCoinsDialog = dialog
        return dialog
    }

    private fun updateRenderablePokemon() {
        // Sorting makes aspect order irrelevant, so {b, a} and {a, b} give the same signature and
        // keep the current model.
        val signature = "$resultSpecies|${resultAspects.sorted().joinToString(",")}"
        if (signature == renderableSignature) return
        renderableSignature = signature
        // A new model gets fresh animation state.
        modelState = FloatingState()
        renderablePokemon =
            runCatching { ResourceLocation.parse(resultSpecies) }
                .getOrNull()
                ?.let { PokemonSpecies.getByIdentifier(it) }
                ?.let { RenderablePokemon(it, resultAspects) }
    }

    /**
     * Clamped to 0..100% with one decimal: 1234 gives "12.3%".
     */
    private fun formatPercent(basisPoints: Int): String = String.format(Locale.ROOT, "%.1f%%", basisPoints.coerceIn(0, 10_000) / 100.0)

    /**
     * Eases 0..1 with zero slope at both ends; 0.25 gives 0.15625.
     */
    private fun smoothStep(value: Float): Float = value * value * (3f - 2f * value)

    private fun rotatingOdds(): Component {
        // Rarities with zero odds get no page.
        val activeRarities =
            GachaRarity.entries.filter { rarity ->
                rarityBasisPoints.getOrElse(rarity.ordinal) { 0 } > 0
            }
        // At most one lead page: the new-species chance when shown, otherwise the rarest item's
        // odds if there is such an item.
        val pages =
            listOfNotNull(
                if (showsNewChance) {
                    Component.translatable(
                        "text.cobblemonminigames.gacha.new_chance",
                        formatPercent(newChanceBasisPoints),
                    )
                } else if (!rarestItem.isEmpty) {
                    rarestItemOdds()
                } else {
                    null
                },
            ) +
                activeRarities.map { rarity ->
                    val name = rarity.configKey.replace('-', ' ').uppercase()
                    Component.literal("$name: ${formatPercent(rarityBasisPoints[rarity.ordinal])}")
                }
        if (pages.isEmpty()) return Component.empty()
        // Pages rotate every 40 ticks: with three pages, localTick 100 gives 100 / 40 % 3 = 2, the
        // third page.
        return pages[localTick / 40 % pages.size]
    }

    private fun rarestItemOdds(): Component {
        val percent = ": ${formatPercent(rarestItemBasisPoints)}"
        val itemName = rarestItem.hoverName.string
        // Room left for the name after the percent; an over-long name is cut so it fits together
        // with the ellipsis.
        val maxItemNameWidth = ODDS_MAX_WIDTH - font.width(percent)
        val displayedName =
            if (font.width(itemName) <= maxItemNameWidth) {
                itemName
            } else {
                font.plainSubstrByWidth(
                    itemName,
                    maxItemNameWidth - font.width(ELLIPSIS),
                ).trimEnd() + ELLIPSIS
            }
        return Component.literal("$displayedName$percent")
    }

    /**
     * ARGB colors for the rarity label, one per rarity.
     */
    private fun rarityColor(rarity: GachaRarity): Int =
        when (rarity) {
            GachaRarity.COMMON -> 0xFFFFFFFF.toInt()
            GachaRarity.UNCOMMON -> 0xFF55FF55.toInt()
            GachaRarity.RARE -> 0xFF55FFFF.toInt()
            GachaRarity.ULTRA_RARE -> 0xFFFF55FF.toInt()
        }

    /**
     * Shared style for the new, shiny and aspect labels; layoutResultMetadata sets their x and
     * width.
     */
    private fun createResultDetailLabel(): UiLabel =
        UiLabel(
            x = 40,
            y = RESULT_DETAIL_Y,
            width = 160,
            text = Component.empty(),
            align = TextAlign.LEFT,
            color = 0xFF565972.toInt(),
            shadow = false,
            shadowColor = 0xFF2E2C3B.toInt(),
        )

    /**
     * Form names become labels: "some_form-name" turns into "SOME FORM NAME".
     */
    private fun formatAspect(value: String): String = value.replace('-', ' ').replace('_', ' ').trim().uppercase()

    companion object {
        // Logical canvas size; full-screen blits use it.
        private const val SCREEN_WIDTH = 240
        private const val SCREEN_HEIGHT = 160
        // Four seconds at 20 client ticks per second.
        private const val NO_COINS_VISIBLE_TICKS = 80
        private const val DIGITAL_TEXT_X = 32
        private const val DIGITAL_TEXT_Y = 9
        private const val DIGITAL_TEXT_WIDTH = 64
        private const val DIGITAL_TEXT_HEIGHT = 32
        private const val TITLE_X = 144
        private const val TITLE_Y = 0
        private const val TITLE_SIZE = 64
        private const val MASCOT_Y = 40
        private const val MASCOT_SIZE = 32
        // Left edges of the three mascot copies.
        private val MASCOT_X = intArrayOf(126, 160, 194)
        private const val KNOB_X = 60
        private const val KNOB_Y = 112
        private const val KNOB_SIZE = 32
        private const val BALANCE_PANEL_X = 112
        private const val WAGER_PANEL_X = 176
        private const val PANEL_Y = 96
        private const val PANEL_SIZE = 64
        private const val PULL_BUTTON_X = 120
        private const val PULL_BUTTON_Y = 100
        private const val PULL_BUTTON_WIDTH = 64
        private const val PULL_BUTTON_HEIGHT = 32
        private const val DIGIT_WIDTH = 8
        private const val DIGIT_HEIGHT = 16
        private const val DIGIT_COUNT = 4
        private const val BALANCE_DIGITS_X = 203
        private const val BALANCE_DIGITS_Y = 132
        private const val WAGER_DIGITS_X = 203
        private const val WAGER_DIGITS_Y = 110
        private const val ARROWS_Y = 102
        private const val MESSAGE_CENTER_X = 180
        private const val MESSAGE_Y = 78
        private const val ODDS_Y = 88
        // Pixel width the rotating odds line may use for the rarest item's name and percent.
        private const val ODDS_MAX_WIDTH = 100
        private const val ELLIPSIS = "..."
        private const val RESULT_PANEL_LEFT = 34
        private const val RESULT_PANEL_TOP = 112
        private const val RESULT_PANEL_RIGHT = 206
        private const val RESULT_PANEL_BOTTOM = 154
        private const val MODEL_X = 120
        private const val MODEL_Y = 16
        private const val MODEL_SCALE = 2.2f
        private const val ITEM_START_Y = 82f
        private const val ITEM_CENTER_Y = 60f
        private const val ITEM_SCALE = 3f
        private const val RELEASE_FADE_TICKS = 5.3333335f
        private const val RELEASE_PARTICLE_COUNT = 16
        private const val RELEASE_PARTICLE_SIZE = 8
        private const val RELEASE_PARTICLE_X = 120
        private const val RELEASE_PARTICLE_Y = 79
        private const val RELEASE_PARTICLE_LIFETIME_FRAMES = 25f
        private const val RELEASE_PINK_RED = 1f
        private const val RELEASE_PINK_GREEN = 0.7096774f
        private const val RELEASE_PINK_BLUE = 0.9677419f
        private const val RESULT_NAME_Y = 121
        private const val RESULT_DETAIL_Y = 133
        // Placed between detail entries in the result row.
        private const val RESULT_DETAIL_SEPARATOR = " · "
        private const val BLACK_TEXT_SHADOW = 0xFF000000.toInt()
        // Place values per digit index, used as wager change steps.
        private val DIGIT_VALUES = intArrayOf(1_000, 100, 10, 1)
        // Frame order a particle cycles through as it ages.
        private val RELEASE_PARTICLE_FRAMES = intArrayOf(0, 1, 2, 0, 2, 1)
        private val NO_COINS_TEXT_KEYS = arrayOf("text.cobblemonminigames.gacha.no_coins")
        // Fixed tilt for the reward model, built from Euler angles in degrees.
        private val MODEL_ROTATION = Quaternionf().fromEulerXYZDegrees(Vector3f(13f, 35f, 0f))

        // All textures resolve through SCREEN_SPEC.
        private fun texture(name: String): ResourceLocation = SCREEN_SPEC.texture(name)

        private val DIGITAL_TEXT = texture("digital_text.png")
        private val LOTTERY_TITLE = texture("lottery_title.png")
        private val KNOB = texture("knob.png")
        private val BALANCE_DIGITS = texture("digits_balance.png")
        private val WAGER_DIGITS = texture("digits_wager.png")
        private val ARROWS = texture("arrows.png")
        private val PULL_BUTTON = texture("pull_button.png")
        private val POKEBALL = texture("pokeball.png")
        private val RELEASE_PARTICLES = texture("release_particles.png")
        private val REVEAL_BACKGROUND = texture("reveal_background.png")
    }
}

/**
 * Shared screen spec: window drawing, viewport creation and texture paths all go through it.
 */
val SCREEN_SPEC = GameScreenSpec("gacha", layout = GameWindowLayout.STANDARD)
