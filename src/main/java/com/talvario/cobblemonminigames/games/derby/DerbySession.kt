/*
 * Holds the state of a derby game: menu choice, bet and winnings, race timers, racers and
 * finishing places; reset restores the start values.
 */
package com.talvario.cobblemonminigames.games.derby

import com.talvario.cobblemonminigames.arcade.core.Session

class DerbySession : Session() {
    var phase: Int = 0
    var menuPosition: Int = 0
    var selectedRacer: Int = 0
    var bet: Int = 0
    var potentialWin: Int = 0
    var lastWin: Int = 0
    var delay: Int = 0
    var countdownTicks: Int = 0
    var tickCounter: Int = 0
    var message: String = "SELECT"
    var screenOpen: Boolean = false
    var racers: MutableList<DerbyRacer> = mutableListOf()
    var placements: MutableList<Int> = MutableList(6) { 0 }

    override fun reset() {
        phase = 0
        menuPosition = 0
        selectedRacer = 0
        bet = 0
        potentialWin = 0
        lastWin = 0
        delay = 0
        countdownTicks = 0
        tickCounter = 0
        message = "SELECT"
        screenOpen = false
        placements = MutableList(6) { 0 }
        // The racer list is kept rather than cleared: only position and speed go back to start, so
        // each racer's pacing and payout settings survive.
        racers.forEach {
            it.x = DerbyController.RACE_START_X.toDouble()
            it.currentSpeed = 0.0
        }
    }
}
