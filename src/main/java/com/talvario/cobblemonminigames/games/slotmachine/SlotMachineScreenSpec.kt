package com.talvario.cobblemonminigames.games.slotmachine

import com.talvario.cobblemonminigames.client.ui.screen.GameScreenSpec

/**
 * Shared screen specification: the slot_machine textures and a 240x160 content area with no window
 * layout, since the machine sprite fills the whole viewport.
 */
internal val SCREEN_SPEC = GameScreenSpec(
    assetFolder = "slot_machine",
    contentWidth = 240,
    contentHeight = 160,
)
