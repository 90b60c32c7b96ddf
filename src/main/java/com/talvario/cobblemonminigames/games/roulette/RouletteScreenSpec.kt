/*
 * Declares the roulette screen's id and gives it the standard window layout.
 */
package com.talvario.cobblemonminigames.games.roulette

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout

internal val SCREEN_SPEC = GameScreenSpec("roulette", layout = GameWindowLayout.STANDARD)
