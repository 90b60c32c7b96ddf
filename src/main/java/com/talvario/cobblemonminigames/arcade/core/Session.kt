package com.talvario.cobblemonminigames.arcade.core

/** Base for a game session's state, which can be reset. */
abstract class Session {
    /**
     * Implementations return the session to its starting state so it can be reused.
     */
    abstract fun reset()
}
