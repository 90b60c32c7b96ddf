package com.talvario.cobblemonminigames.games.slotmachine

/** Emerald reel roles paired with their reel image file names. */
enum class EmeraldSlotSymbol(val fileName: String, val label: String) {
    RED_SEVEN("1", "Red 7"),
    BLUE_SEVEN("2", "Blue 7"),
    AZURILL("3", "Azurill"),
    LOTAD("4", "Lotad"),
    CHERRY("5", "Cherry"),
    POWER("6", "Power"),
    REPLAY("7", "Replay");

    companion object {
        /**
         * Indexes by declaration order, so ids run 0 to 6; any id outside that range maps to
         * CHERRY rather than throwing.
         */
        fun fromId(id: Int): EmeraldSlotSymbol =
            if (id in entries.indices) entries[id] else CHERRY
    }
}
