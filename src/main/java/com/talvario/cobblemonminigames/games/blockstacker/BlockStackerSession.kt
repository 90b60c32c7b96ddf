/*
 * Holds one player's block stacker state: the game state, current row, the moving block's
 * position, length and direction, frame delays, payout and prompt choice, plus bitmasks for the
 * moving block, the dropped part and each stacked row. reset() returns every field except
 * screenOpen to its starting value.
 */
package com.talvario.cobblemonminigames.games.blockstacker

import com.talvario.cobblemonminigames.arcade.core.Session

class BlockStackerSession : Session() {
    /**
     * Not touched by reset(), so this flag keeps its value when a new game starts.
     */
    var screenOpen = false

    var state: Int = 0
    var currentRow: Int = 1
    var blocksLeft: Int = 3
    var currentLeft: Int = 0
    var currentLength: Int = 3
    var direction: Int = 0
    var speedFrameDelay: Int = 0
    var rowDelay: Int = 0
    var payout: Int = 0
    var paid: Boolean = false
    var promptSelection: Int = 0
    var tickCounter: Int = 0

	    var message: String = "TITLE"

	    // One mask per row of the stack.
	    var rowMasks: MutableList<Int> = MutableList(8) { 0 }
	    var currentMask: Int = 0
	    var droppedMask: Int = 0
	
	    override fun reset() {
	        state = 0
	        currentRow = 1
	        blocksLeft = 3
	        currentLeft = 0
	        currentLength = 3
	        direction = 0
	        speedFrameDelay = 0
	        rowDelay = 0
	        payout = 0
	        paid = false
	        promptSelection = 0
	        tickCounter = 0

	        message = "TITLE"

	        // A new eight-entry list replaces the old one rather than clearing it, so code still
	        // holding the previous list keeps its values.
	        rowMasks = MutableList(8) { 0 }
	        currentMask = 0
	        droppedMask = 0
	    }
	}
