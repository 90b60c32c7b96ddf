package com.talvario.cobblemonminigames.games.pinball

/**
 * One table's section of the config; the play time is read in seconds and run in frames.
 */
data class PinballTableConfig(
    val timeSeconds: Int,
    val coinToPlay: Int,
    val enabled: Boolean = true,
) {
    /**
     * Converts seconds to frames at 60 per second, as PinballTable.duration does.
     */
    val durationFrames: Int get() = timeSeconds * 60
}
