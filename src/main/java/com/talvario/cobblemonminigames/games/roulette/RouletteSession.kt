/*
 * Holds the mutable state of one roulette game: selection, wheel and ball positions, spin and
 * result timers, bet mode and the stuck-ball handling. reset returns each field to its declared
 * starting value and also resets the debug state.
 */
package com.talvario.cobblemonminigames.games.roulette

import com.talvario.cobblemonminigames.arcade.core.Session
import com.talvario.cobblemonminigames.games.roulette.debug.RouletteDebugState

class RouletteSession : Session() {
    var screenOpen = false

    var spinning = false

    // --- UI state ---
    var state = -1

    var selectionId = 6
    var lastSelectionId = 6
    /**
     * Holds six counters, all starting at zero.
     */
    var hitSquares: MutableList<Int> = MutableList(6) { 0 }
    var ballNum = 0

    var totalBallNum = 0
    var wheelAngle = 0

    var ballAngle = 0
    var ballDistance = 68

    var targetSlot = 0
    var winningSquare = 0

    var wonBet = false

    var multiplier = 0
    var score = 0

    // --- Timing ---
    /** Spin timer countdown. */
    var spinTicks = 0

    /** Result display countdown. */
    var resultTicks = 0

    // --- Result message ---
    var message = "SELECT TABLE"

    // --- Bet mode ---
    var bet = 1

    var specialMode = false

    var serviceDay = false
    var wheelDelayTimer = 0
    var ballStuck = false
    var useTaillow = false
    var stuckSlot = 0

    /** Stuck on the right side of the slot (false = left). */
    var stuckRight = false

    /** Tick counter for unstick animation. */
    var unstickTicks = 0
    val debug = RouletteDebugState()

    /**
     * The values here must match the declarations above. hitSquares gets a fresh list, so any
     * reference to the old list keeps its contents. screenOpen is not touched by reset.
     */
    override fun reset() {
        state = -1
        selectionId = 6
        lastSelectionId = 6
        hitSquares = MutableList(6) { 0 }
        ballNum = 0
        totalBallNum = 0
        wheelAngle = 0
        ballAngle = 0
        ballDistance = 68
        targetSlot = 0
        winningSquare = 0
        wonBet = false
        multiplier = 0
        score = 0
        spinTicks = 0
        resultTicks = 0
        message = "SELECT TABLE"
        bet = 1
        specialMode = false
        serviceDay = false
        wheelDelayTimer = 0
        ballStuck = false
        useTaillow = false
        stuckSlot = 0
        stuckRight = false
        unstickTicks = 0
        // Debug state is reset by its own reset method, not by reassigning it, since the field is
        // a val.
        debug.reset()
        spinning = false
    }
}
