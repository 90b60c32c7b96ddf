/*
 * Intercepts the debug action ids before normal roulette handling. handle returns false for any
 * other id so the caller can process it, and true for these ids even when it changes nothing. When
 * roulette debug is enabled and the session is selecting and not spinning, it either prefills the
 * six hit squares and ball count or clears them, sets or resets the session's forced-stuck flag,
 * and then calls resetCursor with a label.
 */
package com.talvario.cobblemonminigames.games.roulette.debug

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.debug.ArcadeDebug
import com.talvario.cobblemonminigames.games.roulette.RouletteController
import com.talvario.cobblemonminigames.games.roulette.RouletteSession

object RouletteDebugActions {
    /**
     * Ids start at 10_001 so they don't collide with the ordinary roulette action ids that
     * share the same handle path.
     */
    const val FILL = 10_001
    const val FORCE_STUCK = 10_002
    const val CLEAR = 10_003
    private val actionIds = setOf(FILL, FORCE_STUCK, CLEAR)

    fun handle(
        action: Int,
        session: RouletteSession,
        wheelSlots: IntArray,
        resetCursor: (String) -> Unit,
    ): Boolean {
        if (action !in actionIds) return false
        // Debug ids are still consumed while debug is off or a spin is under way, so they never
        // fall through to the ordinary action path.
        if (!ArcadeDebug.isEnabled(ArcadeGame.ROULETTE)) return true
        if (session.spinning || session.state != RouletteController.STATE_SELECTING) return true

        when (action) {
            FILL, FORCE_STUCK -> {
                val count = 5
                // Example: with 8 wheel slots, indices 0 to 4 take wheelSlots[0..4] and index 5
                // stays 0. With only 3 slots, indices 3 and 4 also become 0, while ballNum is
                // still set to 5.
                session.hitSquares = MutableList(6) { index -> if (index < count && index in wheelSlots.indices) wheelSlots[index] else 0 }
                session.ballNum = count
                session.debug.forceStuck = action == FORCE_STUCK
                resetCursor(if (action == FORCE_STUCK) "DEBUG STUCK" else "DEBUG FILL")
            }
            CLEAR -> {
                session.hitSquares = MutableList(6) { 0 }
                session.ballNum = 0
                session.debug.reset()
                resetCursor("DEBUG CLEAR")
            }
        }
        return true
    }
}
