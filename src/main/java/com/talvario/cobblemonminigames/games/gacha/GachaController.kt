/*
 * Runs server-side gacha sessions: opening the machine screen, handling client actions, charging a
 * wager, playing the spin, delivering the prize and showing the result. Each player's GachaSession
 * lives in SessionManager. open and handleAction change it from client input, tickAll advances the
 * spinning and result phases every server tick, and sendState pushes a full snapshot to the client
 * after changes. Phases move from ready to spinning to result and back to ready. Coins are taken
 * only after the pool yields a result, and they are refunded when a Pokémon award cannot be
 * prepared or delivered.
 */
package com.talvario.cobblemonminigames.games.gacha

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.gacha.config.GachaMachineConfig
import com.talvario.cobblemonminigames.games.gacha.network.GachaStatePacket
import com.talvario.cobblemonminigames.games.gacha.network.OpenGachaPacket
import com.talvario.cobblemonminigames.games.gacha.pool.GachaConflictingListsPool
import com.talvario.cobblemonminigames.games.gacha.pool.GachaItemPool
import com.talvario.cobblemonminigames.games.gacha.pool.GachaMachinePool
import com.talvario.cobblemonminigames.games.gacha.pool.GachaPool
import com.talvario.cobblemonminigames.games.gacha.pool.GachaPoolService
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds
import dev.architectury.networking.NetworkManager
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvent
import net.minecraft.world.item.ItemStack

object GachaController {
    /**
     * Shared key for getOrCreate, get and forEachActiveSession, so every lookup resolves to the
     * same kind of session.
     */
    private val SESSION_TYPE = SessionType(::GachaSession)
    /**
     * Phase codes are compared in tickAll and sent raw in GachaStatePacket, so the client must
     * read the same numbers.
     */
    const val PHASE_READY = 0
    const val PHASE_SPINNING = 1
    const val PHASE_RESULT = 2

    /**
     * Action codes arrive from the client through handleAction; an unknown code matches no branch
     * and only causes a state resend.
     */
    const val ACTION_QUIT = 0
    const val ACTION_CHANGE_WAGER = 1
    const val ACTION_PULL = 2
    const val ACTION_CLOSE_RESULT = 3

    /**
     * Length of the spinning phase; tickSpin counts elapsed ticks from 1 up to this value.
     */
    private const val SPIN_TICKS = 105
    /**
     * Caps one wager change, so a client delta of 50000 is treated as 10000 before it is added.
     */
    private const val MAX_WAGER_DELTA = 10_000
    /**
     * Volumes drop with each successive ball bounce in tickSpin.
     */
    private const val FIRST_BOUNCE_VOLUME = 0.80f
    private const val SECOND_BOUNCE_VOLUME = 0.71f
    private const val THIRD_BOUNCE_VOLUME = 0.63f
    private const val FOURTH_BOUNCE_VOLUME = 0.54f

    /**
     * Returns true only when the screen was sent. The pending-reveal check runs before the enabled
     * and pool checks, so a paid result can still be reopened after the machine is disabled or its
     * pool empties.
     */
    fun open(player: ServerPlayer, machine: GachaMachine): Boolean {
        val session = getSession(player)

        // Reopen a result that is still pending instead of starting a new pull.
        if (session.hasPendingReveal) {
            session.resume()
            openScreen(player, session)
            return true
        }

        val config = DefaultConfig.gachaConfig.get(machine)
        if (!config.enabled) {
            player.displayClientMessage(Component.translatable("text.cobblemonminigames.gacha.disabled"), true)
            return false
        }

        // The pool is built for this player, so availability is judged per player and not only per
        // machine.
        val pool = GachaPoolService.create(machine, player)

        // Prevent opening the machine with a pool that can never produce a result.
        if (!pool.isAvailable()) {
            player.displayClientMessage(Component.translatable(unavailableMessageKey(pool)), true)
            return false
        }

        // The session starts on this machine with config.minWager passed as the starting wager.
        session.open(machine, config.minWager)
        openScreen(player, session)
        return true
    }

    /**
     * Delivers a result that was still pending when the player disconnected.
     */
    fun onPlayerQuit(player: ServerPlayer) {
        // Uses get rather than getOrCreate, so a player who never played creates no session on
        // disconnect.
        val session = SessionManager.get(player.uuid, SESSION_TYPE) ?: return
        // The awardDelivered check keeps a prize that tickSpin already handed out from being
        // delivered a second time.
        if (session.pendingAward != null && !session.awardDelivered) {
            deliverPendingAward(player, session)
        }
    }

    private fun openScreen(player: ServerPlayer, session: GachaSession) {
        // Closes any open container first, so the gacha screen does not sit on top of another
        // menu.
        player.closeContainer()
        // The machine is sent by enum ordinal, so the client must list machines in the same order.
        NetworkManager.sendToPlayer(player, OpenGachaPacket(session.machine.ordinal))
        sendState(player)
    }

    /**
     * value is read only for ACTION_CHANGE_WAGER, as the signed wager delta.
     */
    fun handleAction(player: ServerPlayer, action: Int, value: Int) {
        val session = getSession(player)
        // Actions are ignored while the screen is closed.
        if (!session.screenOpen) return

        when (action) {
            ACTION_QUIT -> quit(player, session)
            ACTION_CHANGE_WAGER -> changeWager(player, session, value)
            ACTION_PULL -> pull(player, session)
            ACTION_CLOSE_RESULT -> closeResult(player, session)
        }

        // quit() closes the screen and sends its own state.
        if (session.screenOpen) {
            sendState(player)
        }
    }

    /**
     * Sessions whose screen is closed are skipped, so a spin left by quitting stays frozen until
     * open resumes it.
     */
    fun tickAll(server: MinecraftServer) {
        SessionManager.forEachActiveSession(server, ArcadeGame.GACHA, SESSION_TYPE) { player, session ->
            if (!session.screenOpen) return@forEachActiveSession

            when (session.phase) {
                PHASE_SPINNING -> tickSpin(player, session)
                PHASE_RESULT -> {
                    // The result phase counts down RESULT_DURATION_TICKS and then returns to ready
                    // on its own.
                    session.phaseTicks--
                    if (session.phaseTicks <= 0) {
                        resetForNextPull(session)
                        sendState(player)
                    }
                }
            }
        }
    }

    /**
     * The ceiling comes from maxUsefulWager rather than directly from config. Example: wager 50,
     * delta -100, minWager 10 gives 50 - 100 = -50, clamped up to 10.
     */
    private fun changeWager(player: ServerPlayer, session: GachaSession, requestedDelta: Int) {
        // Wagers can only change while the machine is ready.
        if (session.phase != PHASE_READY || requestedDelta == 0) return

        val config = DefaultConfig.gachaConfig.get(session.machine)
        val pool = GachaPoolService.create(session.machine, player)
        val maxWager = maxUsefulWager(pool, config)
        val delta = requestedDelta.coerceIn(-MAX_WAGER_DELTA, MAX_WAGER_DELTA).toLong()

        // Work in Long before clamping so the sum cannot overflow before the
        // configured bounds are enforced.
        session.wager = (session.wager.toLong() + delta)
            .coerceIn(config.minWager.toLong(), maxWager.toLong())
            .toInt()
        // Any leftover result fields are cleared so the client stops showing the last prize.
        session.phase = PHASE_READY
        session.message = "READY"
        session.clearResult()
    }

    /**
     * Does nothing outside the ready phase, so repeated pull actions cannot start a second spin.
     */
    private fun pull(player: ServerPlayer, session: GachaSession) {
        if (session.phase != PHASE_READY) return

        // Re-check that the machine is enabled before charging any coins.
        val config = DefaultConfig.gachaConfig.get(session.machine)
        if (!config.enabled) {
            session.message = "DISABLED"
            return
        }

        val pool = GachaPoolService.create(session.machine, player)
        // Clamps again because the config or pool may have changed since the last state was sent.
        session.wager = session.wager.coerceIn(config.minWager, maxUsefulWager(pool, config))

        when (pool) {
            is GachaMachinePool -> pullPokemon(player, session, pool)
            is GachaItemPool -> pullItem(player, session, pool)
            // Conflicting lists leave the pool unusable; nothing is charged.
            is GachaConflictingListsPool -> session.message = "CONFLICTING_LISTS"
        }
    }

    /**
     * Order matters: roll first, charge second, prepare third. A failed roll or charge costs
     * nothing, and only a failed prepare needs a refund because the coins are already gone.
     */
    private fun pullPokemon(player: ServerPlayer, session: GachaSession, pool: GachaMachinePool) {
        val result = pool.pull(session.wager)
        if (result == null) {
            // Distinguishes a Pokémon list that has emptied from other reasons the machine cannot
            // give a result.
            session.message = if (pool.usesPokemonList && !pool.isAvailable()) "EMPTY_POOL" else "UNAVAILABLE"
            return
        }

        if (!CoinEconomy.consumeArcadeCoins(player, session.wager)) {
            session.message = "NO_COINS"
            return
        }

        val award = GachaPokemonAward.prepare(result)
        if (award == null) {
            CoinEconomy.giveArcadeCoins(player, session.wager)
            session.message = "AWARD_FAILED"
            MiniGamesArcade.LOGGER.warn(
                "Gacha award failed: player=${player.name.string}, species=${result.entry.speciesId}"
            )
            return
        }

        // startSpin stores the prepared award; the result fields set after it are what the reveal
        // shows once the spin ends.
        startSpin(player, session, award)
        session.resultSpecies = award.speciesId
        session.resultAspects = award.aspects
        session.resultIsNew = result.isNew
        session.resultShiny = award.shiny
        session.resultSpecialAspect = award.specialAspect

        MiniGamesArcade.LOGGER.info(
            "Gacha pull: player=${player.name.string}, machine=${session.machine.id}, wager=${session.wager}, " +
                "species=${result.entry.speciesId}, rarity=${result.entry.rarity.configKey}, " +
                "new=${result.isNew}, shiny=${award.shiny}, aspects=${award.aspects}"
        )
    }

    /**
     * Same roll-then-charge order as pullPokemon; the prepared item award is passed straight to
     * startSpin without a null check.
     */
    private fun pullItem(player: ServerPlayer, session: GachaSession, pool: GachaItemPool) {
        val entry = pool.pull(session.wager)
        if (entry == null) {
            session.message = "NO_ITEMS"
            return
        }

        if (!CoinEconomy.consumeArcadeCoins(player, session.wager)) {
            session.message = "NO_COINS"
            return
        }

        startSpin(player, session, GachaItemAward.prepare(entry))
        // Stores a stack of the item, with the count kept separately in resultItemQuantity.
        session.resultItem = ItemStack(entry.item)
        session.resultItemQuantity = entry.quantity

        MiniGamesArcade.LOGGER.info(
            "Gacha pull: player=${player.name.string}, machine=${session.machine.id}, wager=${session.wager}, " +
                "item=${BuiltInRegistries.ITEM.getKey(entry.item)}, quantity=${entry.quantity}, " +
                "rarity=${entry.rarity.configKey}"
        )
    }

    /**
     * Resetting awardDelivered to false lets tickSpin deliver this award near the end of the spin.
     */
    private fun startSpin(player: ServerPlayer, session: GachaSession, award: PreparedGachaAward) {
        session.phase = PHASE_SPINNING
        session.phaseTicks = SPIN_TICKS
        session.pendingAward = award
        session.awardDelivered = false
        session.resultRarity = award.rarity
        session.message = "SPINNING"
        play(player, ModSounds.GACHA_INSERT.get())
    }

    /**
     * Item pools whose odds ignore the wager have their ceiling pinned to the floor. Example: min
     * 10, max 100 gives an allowed range of 10 to 10, so nothing extra can be staked.
     */
    private fun maxUsefulWager(pool: GachaPool, config: GachaMachineConfig): Int {
        return if (pool is GachaItemPool && !pool.wagerAffectsOdds) {
            config.minWager
        } else {
            config.maxWager
        }
    }

    /**
     * Picks the chat message key shown when open refuses a pool that cannot produce a result.
     */
    private fun unavailableMessageKey(pool: GachaPool): String {
        return when (pool) {
            is GachaConflictingListsPool -> "text.cobblemonminigames.gacha.conflicting_lists"
            is GachaItemPool -> "text.cobblemonminigames.gacha.no_items"
            is GachaMachinePool -> {
                if (pool.usesPokemonList) {
                    "text.cobblemonminigames.gacha.empty_pool"
                } else {
                    "text.cobblemonminigames.gacha.unavailable"
                }
            }
        }
    }

    /**
     * sendState runs before any reset, so the client receives the QUIT message with the session's
     * state at that moment.
     */
    private fun quit(player: ServerPlayer, session: GachaSession) {
        session.screenOpen = false
        SessionManager.deactivateGame(player, ArcadeGame.GACHA)
        // Tell the client explicitly that the screen was quit.
        sendState(player, "QUIT")

        // A pending reward is already paid for. Keep the session so it can be
        // resumed or delivered later.
        if (!session.hasPendingReveal) {
            session.reset()
        }
    }

    /**
     * Closing during a spin behaves like quitting and keeps the paid award; during the result
     * phase it skips the rest of the countdown.
     */
    private fun closeResult(player: ServerPlayer, session: GachaSession) {
        when (session.phase) {
            PHASE_SPINNING -> quit(player, session)
            PHASE_RESULT -> resetForNextPull(session)
        }
    }

    /**
     * message defaults to READY; tickSpin passes AWARD_FAILED after a refunded delivery.
     */
    private fun resetForNextPull(session: GachaSession, message: String = "READY") {
        session.phase = PHASE_READY
        session.phaseTicks = 0
        session.message = message
        session.clearResult()
    }

    /**
     * phaseTicks drops before elapsed is computed, so elapsed runs 1 to 105 and each timeline tick
     * matches exactly once.
     */
    private fun tickSpin(player: ServerPlayer, session: GachaSession) {
        session.phaseTicks--
        val elapsed = SPIN_TICKS - session.phaseTicks

        when (elapsed) {
            GachaAnimationTimeline.KNOB_TICK -> play(player, ModSounds.GACHA_KNOB.get())
            GachaAnimationTimeline.SHAKE_TICK -> play(player, ModSounds.GACHA_SHAKE.get())
            GachaAnimationTimeline.BALL_CONTACT_TICK -> play(player, ModSounds.GACHA_BALL_BOUNCE.get(), FIRST_BOUNCE_VOLUME)
            GachaAnimationTimeline.BALL_BOUNCE_2_TICK -> play(player, ModSounds.GACHA_BALL_BOUNCE.get(), SECOND_BOUNCE_VOLUME)
            GachaAnimationTimeline.BALL_BOUNCE_3_TICK -> play(player, ModSounds.GACHA_BALL_BOUNCE.get(), THIRD_BOUNCE_VOLUME)
            GachaAnimationTimeline.BALL_BOUNCE_4_TICK -> play(player, ModSounds.GACHA_BALL_BOUNCE.get(), FOURTH_BOUNCE_VOLUME)
            GachaAnimationTimeline.BALL_OPEN_TICK -> play(player, ModSounds.GACHA_BALL_OPEN.get())
        }

        // Deliver the reward during the tail of the spin, so it is present
        // before the reveal screen starts.
        if (elapsed >= 100 && !session.awardDelivered && !deliverPendingAward(player, session)) {
            // Delivery failed and the wager was refunded.
            resetForNextPull(session, "AWARD_FAILED")
            // The spin ends early back at ready, and the return skips the reveal step below.
            sendState(player)
            return
        }

        // With SPIN_TICKS at 105, delivery happens at elapsed 100 (phaseTicks 5), and this branch
        // fires five ticks later at elapsed 105.
        if (session.phaseTicks <= 0) {
            // Starts the result countdown that tickAll decrements.
            session.phase = PHASE_RESULT
            session.phaseTicks = GachaAnimationTimeline.RESULT_DURATION_TICKS
            session.message = "RESULT"
            play(player, ModSounds.GACHA_REVEAL.get())
            sendState(player)
        }
    }

    /**
     * Called from tickSpin and onPlayerQuit. awardDelivered is set before delivery, so a failing
     * delivery is never retried. The item delivery result is not checked, and only a failed
     * Pokémon delivery refunds and returns false. It also returns false when no award is pending.
     */
    private fun deliverPendingAward(player: ServerPlayer, session: GachaSession): Boolean {
        if (session.awardDelivered) return true
        val award = session.pendingAward ?: return false
        session.awardDelivered = true

        when (award) {
            is PreparedGachaItemAward -> GachaItemAward.deliver(player, award)
            is PreparedGachaPokemonAward -> if (!GachaPokemonAward.deliver(player, award)) {
                // The refund uses session.wager, which cannot change mid-spin because changeWager
                // only acts in the ready phase.
                CoinEconomy.giveArcadeCoins(player, session.wager)
                MiniGamesArcade.LOGGER.warn(
                    "Gacha delivery failed: player=${player.name.string}, species=${award.speciesId}"
                )
                return false
            }
        }
        return true
    }

    /**
     * Always returns a session, creating one if needed, so open and handleAction never see null.
     */
    private fun getSession(player: ServerPlayer): GachaSession {
        return SessionManager.getOrCreate(player.uuid, SESSION_TYPE)
    }

    /**
     * Rebuilds config and pool on every call. The wager is clamped only in the ready phase, so the
     * wager charged for a spin stays intact for any refund.
     */
    private fun sendState(player: ServerPlayer, override: String? = null) {
        val session = getSession(player)
        val config = DefaultConfig.gachaConfig.get(session.machine)
        val pool = GachaPoolService.create(session.machine, player)
        val maxWager = maxUsefulWager(pool, config)
        if (session.phase == PHASE_READY) {
            session.wager = session.wager.coerceIn(config.minWager, maxWager)
        }

        // Chances become basis points. Example: 0.125 times 10000 gives 1250, clamped to 0 through
        // 10000.
        val probabilities = pool.rarityProbabilities()
        val itemPool = pool as? GachaItemPool
        // Only item pools report a rarest item; for other pools the packet gets an empty stack and
        // 0.
        val rarestItem = itemPool?.rarestItemChance(session.wager)

        // Each packet carries the whole state, so the client needs no earlier packet to draw the
        // screen.
        NetworkManager.sendToPlayer(
            player,
            GachaStatePacket(
                balance = CoinEconomy.countArcadeCoins(player),
                wager = session.wager,
                minWager = config.minWager,
                maxWager = maxWager,
                machine = session.machine.ordinal,
                phase = session.phase,
                phaseTicks = session.phaseTicks,
                newChanceBasisPoints = ((pool as? GachaMachinePool)?.newPokemonChance(session.wager) ?: 0.0)
                    .times(10_000)
                    .toInt()
                    .coerceIn(0, 10_000),
                showsNewChance = pool is GachaMachinePool,
                rarestItem = rarestItem?.let { ItemStack(it.first.item) } ?: ItemStack.EMPTY,
                rarestItemBasisPoints = (rarestItem?.second ?: 0.0)
                    .times(10_000)
                    .toInt()
                    .coerceIn(0, 10_000),
                rarityBasisPoints = GachaRarity.entries.map { rarity ->
                    (probabilities.getValue(rarity) * 10_000.0).toInt().coerceIn(0, 10_000)
                },
                resultSpecies = session.resultSpecies,
                resultAspects = session.resultAspects.toList(),
                resultRarity = session.resultRarity.ordinal,
                resultIsNew = session.resultIsNew,
                resultShiny = session.resultShiny,
                resultSpecialAspect = session.resultSpecialAspect,
                resultItem = session.resultItem,
                resultItemQuantity = session.resultItemQuantity,
                message = override ?: session.message
            )
        )
    }

    /**
     * The default volume equals the first bounce volume, and pitch is fixed at 1.0.
     */
    private fun play(player: ServerPlayer, sound: SoundEvent, volume: Float = 0.80f) {
        ArcadeSounds.play(player, sound, volume, 1.0f)
    }
}
