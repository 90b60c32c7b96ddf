package com.talvario.cobblemonminigames.client.ui.core

/** Reproduce los sonidos UI de los componentes. */
fun interface UiSoundPlayer {
    /**
     * A fun interface, so a lambda can stand in for it in tests or silent components.
     */
    fun playButtonClick()
}
