package com.talvario.cobblemonminigames.games.derby

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout

/**
 * Shared window settings for the derby screen: its title and the standard game window layout.
 */
private val SCREEN_SPEC = GameScreenSpec(
    title = "derby",
    windowLayout = GameWindowLayout.STANDARD,
)
