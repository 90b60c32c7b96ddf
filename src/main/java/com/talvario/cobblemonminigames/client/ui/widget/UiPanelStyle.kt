package com.talvario.cobblemonminigames.client.ui.widget

/**
 * How a [UiPanel] draws its background frame.
 *
 *  - [WINDOW]   — the theme's panel frame.
 *  - [FLOATING] — the theme's floating frame.
 */
enum class UiPanelStyle { WINDOW, FLOATING }
