/*
 * Screen settings for the game: assets load from the voltorb_flip folder and the window uses the
 * narrow coins layout.
 */
package com.talvario.cobblemonminigames.games.voltorbflip

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout

internal val SCREEN_SPEC = GameScreenSpec(
    assetFolder = "voltorb_flip",
    layout = GameWindowLayout.COINS_NARROW
)
