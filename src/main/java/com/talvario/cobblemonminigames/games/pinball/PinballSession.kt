/*
 * Holds one table's server-side pinball game: the simulation, the screen's token and the current
 * flipper input. open binds a new token and keeps a running game; otherwise it starts fresh. start
 * charges coins before it resets and starts. tick steps the simulation three times per call and
 * holds the game-over state for 60 ticks before resetting. claimPayout hands out the winnings once
 * per game.
 */
package com.talvario.cobblemonminigames.games.pinball

import com.talvario.cobblemonminigames.arcade.core.Session

// Simulation states: 0 = idle, 1 = playing, 2 = game over.
class PinballSession(
    val table: PinballTable,
) : Session() {
    /**
     * Replaced with a new instance on every reset.
     */
    var simulation = PinballSimulation(table)
        private set
    var token = 0L
        private set
    var input = 0
    var screenOpen = false
        private set
    var noCoins = false
        private set
    private var paid = false
    private var settings = PinballTableConfig(table.defaultTimeSeconds, 1)
    private var gameOverTicks = 0

    override fun reset() = reset(PinballTableConfig(table.defaultTimeSeconds, 1))

    private fun reset(settings: PinballTableConfig) {
        this.settings = settings
        simulation = PinballSimulation(table, durationFrames = settings.durationFrames)
        input = 0
        paid = false
        noCoins = false
        gameOverTicks = 0
    }

    fun open(newToken: Long, settings: PinballTableConfig) {
        // A game that is in play survives the screen being reopened. Any other state gets a fresh
        // simulation.
        if (simulation.state != 1) reset(settings)
        token = newToken
        input = 0
        screenOpen = true
    }

    /**
     * Actions from a closed screen, or carrying an old token, are rejected.
     */
    fun accepts(requestToken: Long) = screenOpen && token == requestToken

    fun pause() {
        input = 0
        screenOpen = false
    }

    fun start(settings: PinballTableConfig, consumeCoins: (Int) -> Boolean) {
        if (!screenOpen || simulation.state != 0) return
        // noCoins stays set until the next reset.
        if (!consumeCoins(settings.coinToPlay)) {
            noCoins = true
            return
        }
        reset(settings)
        simulation.start()
    }

    /**
     * Returns true when the simulation stepped or was reset. Game over sets the counter to 60, and
     * the reset happens on the tick that brings it down to 0.
     */
    fun tick(): Boolean {
        if (!screenOpen) return false
        if (simulation.state == 2) {
            gameOverTicks--
            if (gameOverTicks > 0) return false
            reset(settings)
            return true
        }
        if (simulation.state != 1) return false
        // Three simulation steps per server tick.
        repeat(3) { simulation.step(input) }
        if (simulation.state == 2) gameOverTicks = GAME_OVER_TICKS
        return true
    }

    /**
     * Returns null unless the game is over and not yet paid. paid is cleared only by reset.
     */
    fun claimPayout(): Int? {
        if (simulation.state != 2 || paid) return null
        paid = true
        return simulation.winnings
    }

    private companion object {
        const val GAME_OVER_TICKS = 60
    }
}
