package com.talvario.cobblemonminigames.games.gacha

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout

/**
 * Screen spec keyed "gacha" with the standard window layout.
 */
val SCREEN_SPEC = GameScreenSpec("gacha", layout = GameWindowLayout.STANDARD)
