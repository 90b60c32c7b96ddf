/*
 * Holds one player's Flappy Bird round as plain mutable fields on a Session subclass, grouped into
 * bird motion, scrolling, obstacles, timers, trail, damage visuals, jump values, display message
 * and screen status. reset() puts every field back to the value it starts with, except hiScore. A
 * finished round can therefore be cleared for a new one while the best score stays on the same
 * object.
 */
package com.talvario.cobblemonminigames.games.flappybird

import com.talvario.cobblemonminigames.arcade.core.Session

class FlappyBirdSession : Session() {
    var state = 0
    var paid = false
    var score = 0
    var payout = 0
    /**
     * Not touched by reset(), so it is the only value here that carries over from one round to the
     * next.
     */
    var hiScore = 0
    var newHiScorePending = false
    
    // Bird state
    var posY = 80
    var speedY = 0

    // Scrolling
    var scrollFg = 0
    var scrollBg = 0
    var scrollBgFrac = 0

    // Obstacles
    var obstacle1 = 0
    var obstacle2 = 1
    var maxY = 10
    var minY = 140
    
    // Timers
    var timer = 5
    var timerDelay = 10
    var gravityDelay = 0
    var speedAccumulator = 0
    var tickCounter = 0

    // Jump trail
    var trailY = 72
    var isFlapping = false
    
    // Damage Visual
    var damageY = 74
    var damageRotation = 0

    // Jump logic
    var yUpdate = 4
    var rotateToggle = false
    var jumping = false
    var jumpHeight = 0
    var fallSpeed = 0
    var originalY = 0
    var velocity = 0

    // Packet Display State
    var message = "READY"

    // Whether the screen is currently open
    var screenOpen = false

    /**
     * Each value assigned here must match its declared initial value, so that a reset session and
     * a freshly built one behave the same. Any new field needs a matching line here unless it
     * should persist like hiScore.
     */
    override fun reset() {
        state = 0
        paid = false
        score = 0
        payout = 0
        newHiScorePending = false

        posY = 80
        speedY = 0
        scrollFg = 0
        scrollBg = 0
        scrollBgFrac = 0

        obstacle1 = 0
        obstacle2 = 1
        maxY = 10
        minY = 140

        timer = 5
        timerDelay = 10
        gravityDelay = 0
        speedAccumulator = 0
        tickCounter = 0

        trailY = 72
        isFlapping = false

        damageY = 74
        damageRotation = 0

        yUpdate = 4
        rotateToggle = false

        jumping = false
        jumpHeight = 0
        fallSpeed = 0
        originalY = 0
        velocity = 0

        message = "READY"
        screenOpen = false
    }
}
