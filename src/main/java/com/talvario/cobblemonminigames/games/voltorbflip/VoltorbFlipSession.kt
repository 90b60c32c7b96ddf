/*
 * Per-player game state kept by the session: a 25-cell board with values, revealed flags and
 * notes, plus the cursor starting at (2,2), coin totals, phase and timers. reset() puts every
 * field back to its starting value.
 */
package com.talvario.cobblemonminigames.games.voltorbflip

import com.talvario.cobblemonminigames.arcade.core.Session

import java.util.ArrayList

class VoltorbFlipSession : Session() {
    var level = 1
    var cursorX = 2
    var cursorY = 2
    var writeValue = 0
    var winnings = 0
    var bankedWinnings = 0
    var boardWinnings = 0
    var phase = -1
    var resultTicks = 0
    var tickCounter = 0
    var screenOpen = false
    var message = "READY"
    /**
     * Starts empty, unlike shown and notes, so readers must not assume it has 25 entries.
     */
    var values: MutableList<Int> = ArrayList()
    var shown: MutableList<Boolean> = MutableList(25) { false }
    var notes: MutableList<Int> = MutableList(25) { 0 }

    override fun reset() {
        level = 1
        cursorX = 2
        cursorY = 2
        writeValue = 0
        winnings = 0
        bankedWinnings = 0
        boardWinnings = 0
        phase = -1
        resultTicks = 0
        tickCounter = 0
        screenOpen = false
        message = "READY"
        // New lists are assigned rather than cleared, so any reference to the old lists keeps its
        // old contents.
        values = ArrayList()
        shown = MutableList(25) { false }
        notes = MutableList(25) { 0 }
    }
}
