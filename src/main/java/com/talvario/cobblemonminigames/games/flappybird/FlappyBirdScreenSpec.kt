/*
 * Defines the Flappy Bird screen spec used for textures, window drawing and viewport: asset folder
 * flappy_bird with the coin layout.
 */
package com.talvario.cobblemonminigames.games.flappybird

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec
import com.talvario.cobblemonminigames.client.ui.screen.GameWindowLayout

internal val SCREEN_SPEC = GameScreenSpec(
    assetFolder = "flappy_bird",
    layout = GameWindowLayout.COINS,
)
