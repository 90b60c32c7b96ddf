/*
 * Scores a hand of card numbers. Each card's rank is its number mod 13, and aces drop from 11 to 1
 * as needed to avoid a bust.
 */
package com.talvario.cobblemonminigames.games.blackjack

object BlackjackRules {
    fun value(cards: List<Int>): HandValue {
        var total = 0
        var aces = 0
        // Ranks 0–8 score 2–10, ranks 9–11 score 10, and rank 12 is an ace; for example, card 22
        // has rank 9 and scores 10.
        cards.forEach { card ->
            when (val rank = card.mod(13)) {
                in 0..8 -> total += rank + 2
                in 9..11 -> total += 10
                else -> {
                    aces++
                    total += 11
                }
            }
        }
        // Count aces as 1 instead of 11 until the hand no longer busts
        var softened = 0
        while (total > 21 && softened < aces) {
            total -= 10
            softened++
        }
        // Soft means an ace still counts 11: A, A, 9 starts at 31, one ace drops to 1, giving 21
        // soft.
        return HandValue(total, aces > softened)
    }

    fun isBlackjack(cards: List<Int>): Boolean = cards.size == 2 && value(cards).total == 21

    data class HandValue(val total: Int, val soft: Boolean)
}
