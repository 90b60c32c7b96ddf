/*
 * Client-only wrapper that builds a roulette GameDebugOverlay with Fill, Stuck and Clear buttons
 * bound to the RouletteDebugActions ids, and passes sendAction through to it. Its single state
 * line calls ballCount inside the lambda, so the count is read whenever the overlay asks for
 * lines, not once at construction. Rendering and mouse clicks are forwarded unchanged, and the
 * click result comes straight from the wrapped overlay.
 */
package com.talvario.cobblemonminigames.games.roulette.debug

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.client.debug.DebugAction
import com.talvario.cobblemonminigames.client.debug.GameDebugOverlay
import com.talvario.cobblemonminigames.client.ui.core.LogicalViewport
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
class RouletteDebugOverlay(
    ballCount: () -> Int,
    sendAction: (Int) -> Unit,
) {
    private val overlay = GameDebugOverlay(
        game = ArcadeGame.ROULETTE,
        width = 64,
        actions = listOf(
            DebugAction("Fill", RouletteDebugActions.FILL),
            DebugAction("Stuck", RouletteDebugActions.FORCE_STUCK),
            DebugAction("Clear", RouletteDebugActions.CLEAR),
        ),
        stateLines = { listOf("balls ${ballCount()}/6") },
        sendAction = sendAction,
    )

    fun render(graphics: GuiGraphics, font: Font, viewport: LogicalViewport) {
        overlay.render(graphics, font, viewport)
    }

    fun mouseClicked(mouseX: Int, mouseY: Int, viewport: LogicalViewport): Boolean = overlay.mouseClicked(mouseX, mouseY, viewport)
}
