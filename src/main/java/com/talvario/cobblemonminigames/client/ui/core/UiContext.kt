/*
 * Bundles the graphics, font and theme handed to every component's render. The minecraft factory
 * takes the client's font and ArcadeTheme.
 */
package com.talvario.cobblemonminigames.client.ui.core

import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.talvario.cobblemonminigames.client.ui.theme.UiTheme
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/** Recursos de renderizado compartidos por los componentes de UI. */
data class UiContext(
    val graphics: GuiGraphics,
    val font: Font,
    val theme: UiTheme,
) {
    companion object {
        fun minecraft(graphics: GuiGraphics): UiContext =
            UiContext(graphics, Minecraft.getInstance().font, ArcadeTheme)
    }
}
