/*
 * Holds blackjack round state on top of the Session base: phase counters, wager, cards, draw
 * lists, payout, result and status text. resetRound returns the round fields to their starting
 * values and keeps screenOpen. The reset override also clears screenOpen.
 */
package com.talvario.cobblemonminigames.games.blackjack

import com.talvario.cobblemonminigames.arcade.core.Session

class BlackjackSession : Session() {
    var screenOpen = false
    var phase = 0
    var optionMode = 0
    var selectedOption = 0
    var wager = 0
    /**
     * resetRound clears these lists in place, so each list object stays the same across rounds
     * unless something assigns a new one.
     */
    var playerCards: MutableList<Int> = mutableListOf()
    var dealerCards: MutableList<Int> = mutableListOf()
    var playerDraw: MutableList<Int> = mutableListOf()
    var dealerDraw: MutableList<Int> = mutableListOf()
    var nextPlayerCard = 0
    var nextDealerCard = 0
    var dealerHoleHidden = false
    var insurance = false
    var playerBlackjack = false
    var phaseTicks = 0
    var payout = 0
    var payoutSoundPlayed = false
    var result = 0
    var message = "PLACE BET"

    /**
     * The values set here match the field initialisers, so a reset round looks like a fresh
     * session apart from screenOpen.
     */
    fun resetRound() {
        phase = 0
        optionMode = 0
        selectedOption = 0
        wager = 0
        playerCards.clear()
        dealerCards.clear()
        playerDraw.clear()
        dealerDraw.clear()
        nextPlayerCard = 0
        nextDealerCard = 0
        dealerHoleHidden = false
        insurance = false
        playerBlackjack = false
        phaseTicks = 0
        payout = 0
        payoutSoundPlayed = false
        result = 0
        message = "PLACE BET"
    }

    override fun reset() {
        resetRound()
        screenOpen = false
    }
}
