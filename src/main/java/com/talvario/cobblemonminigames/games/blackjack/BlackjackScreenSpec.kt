/*
 * Blackjack window settings: blackjack asset folder, content height 144, side-panel layout.
 */
package com.talvario.cobblemonminigames.games.blackjack

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout

internal val SCREEN_SPEC = GameScreenSpec(
    assetFolder = "blackjack",
    contentHeight = 144,
    layout = GameWindowLayout.SIDE_PANEL
)
