/*
 * Holds one snake game's mutable state on top of Session: run, game-over and payment flags, score
 * and payout, direction values, berry position and variant, four lists that start with three
 * entries each, a tick counter, a status message and a screen flag. reset() puts every field back
 * to the same values the initializers use.
 */
package com.talvario.cobblemonminigames.games.snake

import com.talvario.cobblemonminigames.arcade.core.Session

class SnakeSession : Session() {

    var running = false
    var gameOver = false
    var paid = false
    var score = 0
    var payout = 0
    var direction = 0
    var pendingDirection = 0
    var moveProgress = 0
    var berryX = 0
    var berryY = 0
    var berryVariant = 0

    var bodyVariants = mutableListOf(3, 0, 1)
    var snakeX = mutableListOf(4, 4, 4)
    var snakeY = mutableListOf(3, 2, 1)
    var segmentDirections = mutableListOf(0, 0, 0)

    var tickCounter = 0
    var gameOverSoundTicks = 0
    var message = "READY"
    var screenOpen = false

    /**
     * Must assign every field its initializer value, because a field left out here would carry its
     * old value into the next game.
     */
    override fun reset() {
        running = false
        gameOver = false
        paid = false
        score = 0
        payout = 0
        direction = 0
        pendingDirection = 0
        moveProgress = 0
        berryX = 0
        berryY = 0
        berryVariant = 0

        bodyVariants = mutableListOf(3, 0, 1)
        snakeX = mutableListOf(4, 4, 4)
        snakeY = mutableListOf(3, 2, 1)
        segmentDirections = mutableListOf(0, 0, 0)

        tickCounter = 0
        gameOverSoundTicks = 0
        message = "READY"
        screenOpen = false
    }
}
