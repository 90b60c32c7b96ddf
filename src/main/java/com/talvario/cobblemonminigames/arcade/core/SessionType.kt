/*
 * Pairs each session type with the factory that builds its sessions.
 */
package com.talvario.cobblemonminigames.arcade.core

class SessionType<T : Session>(
    internal val factory: () -> T,
)
