/*
 * Holds the mutable state of one slot machine game: spin progress, reel symbols and positions, bet
 * and score, Reel Time counters, bias fields and the shown message. The reset override sets every
 * field back to its initializer value, so a new field needs both.
 */
package com.talvario.cobblemonminigames.games.slotmachine

import com.talvario.cobblemonminigames.arcade.core.Session

class SlotMachineSession : Session() {
    var spinning = false
    var bet = 0
    var score = 0
    /**
     * Each of these arrays holds three entries, index 0 to 2, one per reel.
     */
    var reels = IntArray(3)
    var reelPositions = IntArray(3)
    var currentReel = 0
    var stoppedMask = 0
    var lineMask = 0
    var pikaPowerBolts = 0
    var reelTimeActive = false
    var reelTimeDraw = 0
    var reelTimeSpinsLeft = 0
    var reelTimeSpinsUsed = 0
    var reelTimeSceneTicks = 0
    var luckyGame = false
    var netCoinLoss = 0
    var reelSpeedPixels = 8
    /** Game tick when the current spin began. */
    var spinStartGameTime: Long = 0L
    var machineBias = 0
    var biasSymbol = 0
    var didNotFailBias = false
    var slotWinnerRows = IntArray(3)
    var slotReelExtraTurns = IntArray(3)
    var message = "INSERT BET"
    var infoOpen = false

    /**
     * Arrays get new zero-filled instances, so a reference kept to an old array keeps its old
     * values.
     */
    override fun reset() {
        bet = 0
        score = 0
        reels = IntArray(3)
        reelPositions = IntArray(3)
        currentReel = 0
        stoppedMask = 0
        lineMask = 0
        pikaPowerBolts = 0
        reelTimeActive = false
        reelTimeDraw = 0
        reelTimeSpinsLeft = 0
        reelTimeSpinsUsed = 0
        reelTimeSceneTicks = 0
        luckyGame = false
        netCoinLoss = 0
        reelSpeedPixels = 8
        spinStartGameTime = 0L
        machineBias = 0
        biasSymbol = 0
        didNotFailBias = false
        slotWinnerRows = IntArray(3)
        slotReelExtraTurns = IntArray(3)
        message = "INSERT BET"
        infoOpen = false
        spinning = false
    }
}
