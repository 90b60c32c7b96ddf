package com.talvario.cobblemonminigames.games.derby

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout

/**
 * Shared window settings for the derby screen: its asset folder and the standard layout.
 */
internal val SCREEN_SPEC = GameScreenSpec(
    assetFolder = "derby",
    layout = GameWindowLayout.STANDARD,
)
