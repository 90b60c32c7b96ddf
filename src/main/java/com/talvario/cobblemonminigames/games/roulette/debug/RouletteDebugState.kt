/*
 * Per-session debug flags. reset turns off forcing the ball stuck.
 */
package com.talvario.cobblemonminigames.games.roulette.debug

class RouletteDebugState {
    var forceStuck = false

    fun reset() {
        forceStuck = false
    }
}
