/*
 * Lists the pinball tables and derives from each one's id the block, command and recipe config
 * keys, its ArcadeGame and its duration.
 */
package com.talvario.cobblemonminigames.games.pinball

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame

/**
 * The Pinball tables (Meowth, Diglett, Seel and Gengar), each with its
 * default play time in seconds.
 */
enum class PinballTable(
    val id: String,
    val defaultTimeSeconds: Int,
) {
    MEOWTH("meowth", 60),
    DIGLETT("diglett", 120),
    SEEL("seel", 90),
    GENGAR("gengar", 90);

    /**
     * For DIGLETT these give "diglett_pinball", "pinballdiglett" and
     * "diglettPinballMachineCrafting".
     */
    val blockId: String get() = "${id}_pinball"
    val commandId: String get() = "pinball$id"
    val recipeConfigKey: String get() = "${id}PinballMachineCrafting"

    /**
     * The when has no else branch, so each new table needs its own branch here.
     */
    val game: ArcadeGame
        get() = when (this) {
            MEOWTH -> ArcadeGame.PINBALL_MEOWTH
            DIGLETT -> ArcadeGame.PINBALL_DIGLETT
            SEEL -> ArcadeGame.PINBALL_SEEL
            GENGAR -> ArcadeGame.PINBALL_GENGAR
        }

    /**
     * The value is defaultTimeSeconds times 60. For example, MEOWTH gives 60 * 60 = 3600.
     */
    val duration: Int get() = defaultTimeSeconds * 60
}
