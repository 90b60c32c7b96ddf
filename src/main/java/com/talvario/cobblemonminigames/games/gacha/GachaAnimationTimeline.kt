package com.talvario.cobblemonminigames.games.gacha

object GachaAnimationTimeline {
    const val DURATION_TICKS = 105

    /** Lid starts opening. */
    const val KNOB_TICK = 10

    /** Shake starts. */
    const val SHAKE_TICK = KNOB_TICK + 17

    /**
     * Reveal scene starts at tick 36; the ball drops from tick 40.
     */
    const val REVEAL_SCENE_TICK = SHAKE_TICK + 9

    /** Ball drops in from above. */
    const val BALL_DROP_TICK = REVEAL_SCENE_TICK + 4

    /** Ball lands on the floor and bounces. */
    const val BALL_CONTACT_TICK = 47

    /** Bounce #2. */
    const val BALL_BOUNCE_2_TICK = 62

    /** Bounce #3. */
    const val BALL_BOUNCE_3_TICK = 71

    /** Bounce #4. */
    const val BALL_BOUNCE_4_TICK = 76

    /** Ball opens. The Pokémon appears and grows in over [POKEMON_REVEAL_END_TICK]. */
    const val BALL_OPEN_TICK = 83
    const val POKEMON_REVEAL_END_TICK = BALL_OPEN_TICK + 17

    const val REVEAL_FANFARE_TICKS = 70

    const val RESULT_HOLD_TICKS = 60
    /**
     * 70 + 60 = 130 ticks for the result phase, separate from DURATION_TICKS.
     */
    const val RESULT_DURATION_TICKS = REVEAL_FANFARE_TICKS + RESULT_HOLD_TICKS

    /** Ball's resting y on the floor. */
    private const val BALL_GROUND_Y = 74

    /** GBA animation frames simulated per game tick. */
    private const val GBA_FRAMES_PER_TICK = 3

    fun pokeballY(elapsedTicks: Int): Int? {
        // Returns null before the drop (tick 40) and from the open (tick 83) onward, so callers
        // draw no ball outside that window.
        if (elapsedTicks < BALL_DROP_TICK || elapsedTicks >= BALL_OPEN_TICK) return null
        // Three GBA frames per tick: tick 45 gives 15 frames, y = -8 + 15*4 = 52.
        val gbaDropFrames = (elapsedTicks - BALL_DROP_TICK) * GBA_FRAMES_PER_TICK
        // From frame 21 on, the linear drop has reached the ground (-8 + 19*4 would pass 74), so
        // the bounce table takes over.
        return if (gbaDropFrames < 21) {
            (-8 + gbaDropFrames * 4).coerceAtMost(BALL_GROUND_Y)
        } else {
            // Integrate the per-frame velocity table starting from the ground position.
            var simY = 0
            // Bounce frames are capped at the table length, so once every entry has been summed
            // the ball stays at its final offset until it opens.
            val bounceFrames = (gbaDropFrames - 21).coerceAtMost(ballVerticalVelocity.size - BALL_BOUNCE_TABLE_START)
            for (i in 0 until bounceFrames) simY += ballVerticalVelocity[BALL_BOUNCE_TABLE_START + i]
            BALL_GROUND_Y + simY
        }
    }

    /** Pokéball sprite frame (0..11), cycling from the drop onward. */
    fun pokeballFrame(elapsedTicks: Int): Int {
        val tick = (elapsedTicks - BALL_DROP_TICK).coerceAtLeast(0)
        return tick % 12
    }

    /**
     * Per-GBA-frame vertical velocity of the ball (negative = up). Entries before
     * [BALL_BOUNCE_TABLE_START] cover the drop; the rest drive the bounces.
     */
    private val ballVerticalVelocity = intArrayOf(
        0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4,
        -4, -4, -4, -3, -3, -3, -3, -2, -2, -2, -2, -1, -1, -1, -1, 0, -1, 0, -1, 0, 0, 0,
        0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4,
        -4, -3, -3, -2, -2, -1, -1, -1, 0, -1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 2, 2, 3, 3, 4,
        -4, -3, -2, -1, -1, -1, 0, 0, 0, 0, 1, 0, 1, 1, 2, 3,
    )

    /**
     * Index 22 is the first upward entry; entries before it cover only the drop.
     */
    private const val BALL_BOUNCE_TABLE_START = 22

    fun pokemonRevealProgress(elapsedTicks: Int): Float =
        ((elapsedTicks - BALL_OPEN_TICK).toFloat() / (POKEMON_REVEAL_END_TICK - BALL_OPEN_TICK).toFloat())
            .coerceIn(0f, 1f)
}
