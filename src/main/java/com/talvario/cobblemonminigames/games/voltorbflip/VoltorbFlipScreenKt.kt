package com.talvario.cobblemonminigames.games.voltorbflip

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout

/**
 * Shared layout settings for this game's window.
 */
private val SCREEN_SPEC = GameScreenSpec(
    uiId = "voltorb_flip",
    windowLayout = GameWindowLayout.COINS_NARROW
)
