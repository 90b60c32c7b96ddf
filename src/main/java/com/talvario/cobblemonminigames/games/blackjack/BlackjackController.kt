/*
 * Runs a per-player Blackjack table on the server, driven by client menu actions and a server
 * tick. handleAction dispatches each action code to betting, hit, stand, double or insurance
 * steps. These steps change the player's BlackjackSession and move coins through CoinEconomy. Each
 * round shuffles the 52 card indices once and reserves nine for the player and the next nine for
 * the dealer, so every possible draw is fixed at the deal. tickAll advances the dealer and result
 * phases on timers, and sendState pushes a snapshot after changes while keeping the dealer's hole
 * card out of the packet until it is revealed.
 */
package com.talvario.cobblemonminigames.games.blackjack

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.games.blackjack.network.BlackjackStatePacket
import com.talvario.cobblemonminigames.games.blackjack.network.OpenBlackjackPacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds

import dev.architectury.networking.NetworkManager

import kotlin.random.Random

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvent

/**
 * Server authority for Blackjack. Clients can only submit selected menu actions;
 * every coin change and card draw is calculated here.
 */
object BlackjackController {
    /**
     * Sessions are looked up per player UUID through SessionManager.getOrCreate with this type, so
     * each player keeps one session across opens.
     */
    private val SESSION_TYPE: SessionType<BlackjackSession> = SessionType(::BlackjackSession)

    /**
     * Phase codes travel to the client in the state packet; tickAll only acts on the dealer and
     * result phases, and menu input is only accepted in betting and player phases.
     */
    const val PHASE_BETTING = 0
    const val PHASE_PLAYER = 1
    const val PHASE_DEALER = 2
    const val PHASE_RESULT = 3

    /**
     * Option modes decide the menu size: MODE_PLAY offers two entries (hit, stand), and every
     * other mode gives three, where the third is start round, double or insurance depending on
     * phase and mode.
     */
    const val MODE_BET = 0
    const val MODE_PLAY = 1
    const val MODE_DOUBLE = 2
    const val MODE_INSURANCE = 3
    const val MODE_DISABLED = 4

    /**
     * Action codes come from the client; an unknown code matches no branch and only causes a state
     * resend.
     */
    const val ACTION_CONFIRM = 0
    const val ACTION_QUIT = 1
    const val ACTION_UP = 2
    const val ACTION_DOWN = 3
    const val ACTION_SELECT = 4

    /**
     * Result codes are stored on the session, sent to the client, and mapped by finish to a payout
     * multiple.
     */
    const val RESULT_NONE =  0
    const val RESULT_WIN = 1
    const val RESULT_LOSE  = 2
    const val RESULT_BUST = 3
    const val RESULT_PUSH  = 4
    const val RESULT_BLACKJACK = 5

    /**
     * Wagers move in 10-coin steps and a round needs at least one step; nine is both the per-hand
     * reserved card count and the hand size at which drawing stops.
     */
    const val BET_STEP = 10
    const val MAX_HAND_CARDS = 9
    /**
     * Timings in ticks: with the default 65-tick result, the payout sound fires when the countdown
     * reaches 65 - 18 = 47, eighteen ticks after finish.
     */
    private const val DEALER_STEP_TICKS = 14
    private const val NATURAL_RESULT_TICKS = 102
    private const val RESULT_TICKS = 65
    private const val PAYOUT_SOUND_DELAY_TICKS = 18

    /**
     * screenOpen is set first so that handleAction and tickAll accept this player; a wager kept by
     * quit shows up again here.
     */
    fun open(player: ServerPlayer) { val session = getSession(player); session.screenOpen = true; player.closeContainer(); NetworkManager.sendToPlayer(player, OpenBlackjackPacket()); sendState(player) }
    fun handleAction(player: ServerPlayer, action: Int, value: Int) {
        val session = getSession(player)
        // Input after quit is ignored until open is called again.
        if (!session.screenOpen) return
        when (action) {
            ACTION_CONFIRM -> confirm(player, session)
            ACTION_QUIT -> quit(player, session)
            ACTION_UP -> moveSelection(player, session, -1)
            ACTION_DOWN -> moveSelection(player, session, 1)
            ACTION_SELECT -> selectOption(player, session, value)
        }
        // quit clears screenOpen and sends its own QUIT state, so this second send is skipped for
        // it.
        if (session.screenOpen) sendState(player)
    }

    fun tickAll(server: MinecraftServer) {
        SessionManager.forEachActiveSession(server, ArcadeGame.BLACKJACK, SESSION_TYPE) { player, session ->
            if (!session.screenOpen) return@forEachActiveSession
            when (session.phase) {
                PHASE_DEALER -> tickDealer(player, session)
                PHASE_RESULT -> {
                    session.phaseTicks--
                    if (session.phaseTicks <= 0) session.resetRound()
                    else if (!session.payoutSoundPlayed && session.payout > 0 && session.phaseTicks <= RESULT_TICKS - PAYOUT_SOUND_DELAY_TICKS) {
                        session.payoutSoundPlayed = true
                        play(player, ModSounds.BLACKJACK_CONFIRM.get(), 1f)
                    }
                }
            }
            // State is pushed every tick while the screen is open, even in the betting phase.
            sendState(player)
        }
    }

    /**
     * Betting options are 0 add bet, 1 remove bet, 2 start. Player options are 0 hit, 1 stand, and
     * 2 double or insure depending on optionMode. Dealer and result phases ignore confirm.
     */
    private fun confirm(player: ServerPlayer, session: BlackjackSession) { when (session.phase) { PHASE_BETTING -> when (session.selectedOption) { 0 -> addBet(player, session); 1 -> removeBet(player, session); 2 -> startRound(player, session) }; PHASE_PLAYER -> when (session.selectedOption) { 0 -> { play(player, ModSounds.BLACKJACK_CHOICE.get(), 1f); hit(player, session) }; 1 -> { play(player, ModSounds.BLACKJACK_CHOICE.get(), 1f); beginDealer(player, session) }; 2 -> when (session.optionMode) { MODE_DOUBLE -> doubleDown(player, session); MODE_INSURANCE -> insure(player, session) } } } }
    /**
     * Lets a click pick an entry directly: out-of-range indexes are dropped silently, the cursor
     * sound plays only on a change, and the pick is confirmed at once.
     */
    private fun selectOption(player: ServerPlayer, session: BlackjackSession, requested: Int) { if (session.phase != PHASE_BETTING && session.phase != PHASE_PLAYER) return; if (requested !in 0 until optionCount(session)) return; if (requested != session.selectedOption) { session.selectedOption = requested; play(player,  ModSounds.BLACKJACK_CURSOR.get(), 1f) }; confirm(player, session) }
    /**
     * Clamped movement: with two options and selection 1, DOWN gives coerceIn(2, 0, 1) = 1, so the
     * blocked sound plays.
     */
    private fun moveSelection(player: ServerPlayer, session: BlackjackSession, delta: Int) { if (session.phase != PHASE_BETTING && session.phase != PHASE_PLAYER) return; val next = (session.selectedOption + delta).coerceIn(0, optionCount(session) - 1); if (next == session.selectedOption) play(player,  ModSounds.BLACKJACK_BLOCKED.get(), 1f) else { session.selectedOption = next; play(player,  ModSounds.BLACKJACK_CURSOR.get(), 1f) } }
    private fun optionCount(session: BlackjackSession): Int = if (session.optionMode == MODE_PLAY) 2 else 3

    /**
     * Coins leave the balance as soon as they are bet, so the wager is always already held. On
     * failure the NO COINS text is sent as an override and the stored message is unchanged.
     */
    private fun addBet(player: ServerPlayer, session: BlackjackSession) { if (!CoinEconomy.consumeArcadeCoins(player, BET_STEP)) { sendState(player, "NO COINS"); play(player,  ModSounds.BLACKJACK_LOSE.get(), 1f); return }; session.wager += BET_STEP; session.message = "BETTING"; play(player,  ModSounds.BLACKJACK_BET.get(), 1f) }
    private fun removeBet(player: ServerPlayer, session: BlackjackSession) { if (session.wager < BET_STEP) { play(player,  ModSounds.BLACKJACK_BLOCKED.get(), 1f); return }; session.wager -= BET_STEP; CoinEconomy.giveArcadeCoins(player, BET_STEP); session.message = if (session.wager == 0) "PLACE BET" else "BETTING"; play(player,  ModSounds.BLACKJACK_BET.get(), 1f) }
    /**
     * A player natural skips the player and dealer turns. The hole card is revealed without the
     * reveal sound and the hand is resolved at once, with the longer result time and no outcome
     * sound.
     */
    private fun startRound(player: ServerPlayer, session: BlackjackSession) { if (session.wager < BET_STEP) { session.message = "MINIMUM BET"; play(player,  ModSounds.BLACKJACK_LOSE.get(), 1f); return }; val cards = (0 until 52).shuffled(Random); session.playerDraw = cards.take(MAX_HAND_CARDS).toMutableList(); session.dealerDraw = cards.drop(MAX_HAND_CARDS).take(MAX_HAND_CARDS).toMutableList(); session.nextPlayerCard = 2; session.nextDealerCard = 2; session.playerCards = session.playerDraw.take(2).toMutableList(); session.dealerCards = session.dealerDraw.take(2).toMutableList(); session.dealerHoleHidden = true; session.insurance = false; session.playerBlackjack = BlackjackRules.isBlackjack(session.playerCards); session.phase = PHASE_PLAYER; session.message = "YOUR MOVE"; session.selectedOption = 0; if (session.playerBlackjack) { play(player, ModSounds.BLACKJACK_NATURAL.get(), 1f); beginDealer(player, session, playRevealSound = false); resolve(player, session, playOutcomeSounds = false, resultTicks = NATURAL_RESULT_TICKS); return }; play(player,  ModSounds.BLACKJACK_CONFIRM.get(), 1f); play(player,  ModSounds.BLACKJACK_DEAL.get(), 1f); updatePlayerOptions(player, session) }
    /**
     * Index mod 13 == 12 is treated as an ace. Insurance takes priority over double: with wager
     * 40, balance 25 and a dealer ace, 25 >= 20 offers insurance even on a 10. The balance already
     * excludes the wager.
     */
    private fun updatePlayerOptions(player: ServerPlayer, session: BlackjackSession) { val playerTotal = BlackjackRules.value(session.playerCards).total; val dealerShowsAce = session.dealerCards.firstOrNull()?.let { it.mod(13) == 12 } ?: false; val balance = CoinEconomy.countArcadeCoins(player); session.optionMode = when { dealerShowsAce && balance >= session.wager / 2 -> MODE_INSURANCE; playerTotal in 9..11 && balance >= session.wager -> MODE_DOUBLE; else -> MODE_PLAY }; session.selectedOption = 0 }
    /**
     * Running out of reserved cards acts as a stand. Reaching 21 or nine cards stands
     * automatically. Otherwise the menu drops to MODE_PLAY, so double and insurance exist only
     * before the first hit.
     */
    private fun hit(player: ServerPlayer, session: BlackjackSession) { if (session.nextPlayerCard >= session.playerDraw.size || session.playerCards.size >= MAX_HAND_CARDS) { beginDealer(player, session); return }; session.playerCards.add(session.playerDraw[session.nextPlayerCard++]); play(player,  ModSounds.BLACKJACK_DEAL.get(), 1f); val value = BlackjackRules.value(session.playerCards).total; when { value > 21 -> finish(player, session, RESULT_BUST); value == 21 || session.playerCards.size >= MAX_HAND_CARDS -> beginDealer(player, session); else -> { session.optionMode = MODE_PLAY; session.selectedOption = 0; session.message = "YOUR MOVE" } } }
    /**
     * Doubling consumes a second wager (30 becomes 60, and a win then pays 120), draws exactly one
     * card, then stands or busts. The mode check stops a repeat.
     */
    private fun doubleDown(player: ServerPlayer, session: BlackjackSession) { if (session.optionMode != MODE_DOUBLE || !CoinEconomy.consumeArcadeCoins(player, session.wager)) { sendState(player, "NO COINS"); play(player,  ModSounds.BLACKJACK_LOSE.get(), 1f); return }; session.wager *= 2; session.playerCards.add(session.playerDraw[session.nextPlayerCard++]); play(player,  ModSounds.BLACKJACK_CONFIRM.get(), 1f); play(player,  ModSounds.BLACKJACK_DEAL.get(), 1f); if (BlackjackRules.value(session.playerCards).total > 21) finish(player, session, RESULT_BUST) else beginDealer(player, session) }
    /**
     * The premium is half the wager rounded down (30 costs 15). Switching to MODE_PLAY also
     * removes any double offer for this hand.
     */
    private fun insure(player: ServerPlayer, session: BlackjackSession) { val cost = session.wager / 2; if (session.optionMode != MODE_INSURANCE || !CoinEconomy.consumeArcadeCoins(player, cost)) { sendState(player, "NO COINS"); play(player,  ModSounds.BLACKJACK_LOSE.get(), 1f); return }; session.insurance = true; session.optionMode = MODE_PLAY; session.selectedOption = 0; session.message = "INSURED"; play(player,  ModSounds.BLACKJACK_CONFIRM.get(), 1f) }
    /**
     * Reveals the hole card and settles insurance the moment the dealer's hand is visible.
     * settleInsurance clears the flag, so the later call in finish cannot pay twice.
     */
    private fun beginDealer(
        player: ServerPlayer,
        session: BlackjackSession,
        playRevealSound: Boolean = true,
        dealerDelayTicks: Int = DEALER_STEP_TICKS
    ) {
        session.phase = PHASE_DEALER
        session.optionMode = MODE_DISABLED
        session.dealerHoleHidden = false
        session.phaseTicks = dealerDelayTicks
        session.message = "DEALER"
        if (playRevealSound) {
            play(player, ModSounds.BLACKJACK_DEAL.get(), 1f)
        }
        settleInsurance(player, session)
    }
    /**
     * Counts down, then draws one card per DEALER_STEP_TICKS while the dealer total is below 17.
     * It stops at 17 or more, at nine cards or when the reserved draw is used up, and then
     * resolves.
     */
    private fun tickDealer(player: ServerPlayer, session: BlackjackSession) { session.phaseTicks--; if (session.phaseTicks > 0) return; if (session.playerBlackjack) { resolve(player, session); return }; val dealerValue = BlackjackRules.value(session.dealerCards).total; if (dealerValue < 17 && session.nextDealerCard < session.dealerDraw.size && session.dealerCards.size < MAX_HAND_CARDS) { session.dealerCards.add(session.dealerDraw[session.nextDealerCard++]); session.phaseTicks = DEALER_STEP_TICKS; play(player,  ModSounds.BLACKJACK_DEAL.get(), 1f) } else resolve(player, session) }
    private fun resolve(
        player: ServerPlayer,
        session: BlackjackSession,
        playOutcomeSounds: Boolean = true,
        resultTicks: Int = RESULT_TICKS
    ) {
        val playerValue = BlackjackRules.value(session.playerCards).total
        val dealerValue = BlackjackRules.value(session.dealerCards).total
        // Player bust is checked first, so it loses even if the dealer also busts. Equal totals
        // push, including natural against natural.
        val result = when {
            playerValue > 21 -> RESULT_BUST
            dealerValue > 21 -> if (session.playerBlackjack) RESULT_BLACKJACK else RESULT_WIN
            playerValue > dealerValue -> if (session.playerBlackjack) RESULT_BLACKJACK else RESULT_WIN
            playerValue == dealerValue -> RESULT_PUSH
            else -> RESULT_LOSE
        }
        finish(player, session, result, playOutcomeSounds, resultTicks)
    }

    private fun finish(
        player: ServerPlayer,
        session: BlackjackSession,
        result: Int,
        playOutcomeSounds: Boolean = true,
        resultTicks: Int = RESULT_TICKS
    ) {
        // Settling here covers hands that bust on a hit or double and never pass through
        // beginDealer; the dealer's hidden card still counts for the check.
        settleInsurance(player, session)
        // Payouts include the returned stake because the wager was taken when betting: a win pays
        // 2x, a blackjack 2.5x rounded down (30 pays 75), a push refunds the wager, and the amount
        // is capped at 999999999.
        val payout = (when (result) { RESULT_BLACKJACK -> session.wager * 5 / 2; RESULT_WIN -> session.wager * 2; RESULT_PUSH -> session.wager; else -> 0 }).coerceAtMost(999999999)
        val resultName = when (result) {
            RESULT_WIN -> "WIN"
            RESULT_BLACKJACK -> "BLACKJACK"
            RESULT_LOSE -> "LOSE"
            RESULT_BUST -> "BUST"
            RESULT_PUSH -> "PUSH"
            else -> "RESULT"
        }

        if (payout > 0) {
            CoinEconomy.giveArcadeCoins(player, payout)
            MiniGamesArcade.LOGGER.info(
                "Blackjack payout: player=${player.name.string}, wager=${session.wager}, result=$resultName, payout=$payout"
            )
        }

        session.phase = PHASE_RESULT
        session.optionMode = MODE_DISABLED
        // Revealing here also shows the dealer's hand after a player bust that skipped the dealer
        // phase.
        session.dealerHoleHidden = false
        session.phaseTicks = resultTicks
        session.payout = payout
        // When outcome sounds are suppressed, marking the payout sound as played stops tickAll
        // from playing it later.
        session.payoutSoundPlayed = !playOutcomeSounds
        session.result = result
        session.message = resultName

        val sound = when (result) {
            RESULT_BLACKJACK, RESULT_WIN -> ModSounds.BLACKJACK_WIN.get()
            RESULT_PUSH -> ModSounds.BLACKJACK_PUSH.get()
            else -> ModSounds.BLACKJACK_LOSE.get()
        }
        if (playOutcomeSounds) {
            play(player, sound, 1f)
        }
    }
    /**
     * A dealer natural returns the wager amount (premium 20 on wager 40 gets 40 back); otherwise
     * the premium is lost. The flag is cleared either way.
     */
    private fun settleInsurance(player: ServerPlayer, session: BlackjackSession) { if (!session.insurance) return; if (BlackjackRules.isBlackjack(session.dealerCards)) { val payout = session.wager; CoinEconomy.giveArcadeCoins(player, payout); MiniGamesArcade.LOGGER.info("Blackjack insurance payout: player=${player.name.string}, wager=${session.wager}, payout=$payout") }; session.insurance = false }
    /**
     * A round with coins at stake keeps its session so reopening resumes it; an empty bet resets
     * the session after the QUIT state has been sent.
     */
    private fun quit(player: ServerPlayer, session: BlackjackSession) { val preserveSession = session.wager > 0; session.screenOpen = false; SessionManager.deactivateGame(player, ArcadeGame.BLACKJACK); sendState(player, "QUIT");  if (!preserveSession) session.reset() }
    private fun getSession(player: ServerPlayer): BlackjackSession = SessionManager.getOrCreate(player.uuid, SESSION_TYPE)
    /**
     * While the hole card is hidden, the packet carries only the dealer's first card and that
     * card's total. The override text replaces the message in this packet only and is not stored.
     */
    private fun sendState(player: ServerPlayer, override: String? = null) { val session = getSession(player); val dealerPublic = if (session.dealerCards.isEmpty()) emptyList() else if (session.dealerHoleHidden) listOf(session.dealerCards.first()) else session.dealerCards.toList(); NetworkManager.sendToPlayer(player, BlackjackStatePacket(CoinEconomy.countArcadeCoins(player), session.wager, session.phase, session.optionMode, session.selectedOption, session.playerCards.toList(), dealerPublic, session.dealerHoleHidden, BlackjackRules.value(session.playerCards).total, if (session.dealerHoleHidden) BlackjackRules.value(dealerPublic).total else BlackjackRules.value(session.dealerCards).total, session.insurance, session.result, session.payout, session.phaseTicks, override ?: session.message)) }
    /**
     * Pitch is always 1.
     */
    private fun play(player: ServerPlayer, sound: SoundEvent, volume: Float) = ArcadeSounds.play(player, sound, volume, 1f)
}
