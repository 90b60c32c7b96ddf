package com.talvario.cobblemonminigames.arcade.debug

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame

object ArcadeDebug {
    const val ACTION_ID_BASE = 10_000

    private const val PROPERTY_NAME = "cobblemonminigames.debug"

    // Comma-separated list of lower-cased game ids; "all" or "*" enables every game.
    private val enabledGames: Set<String> by lazy {
        // Read once on first use; changing the system property later has no effect. An unset
        // property yields an empty set, disabling all games.
        System.getProperty(PROPERTY_NAME, "")
            .split(',')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    fun isEnabled(game: ArcadeGame): Boolean {
        val gameId = game.name.lowercase()
        // Game ids match the lower-cased enum name, so a property value of "Slot_Machine" and
        // "slot_machine" both enable SLOT_MACHINE.
        return "all" in enabledGames || "*" in enabledGames || gameId in enabledGames
    }
}
