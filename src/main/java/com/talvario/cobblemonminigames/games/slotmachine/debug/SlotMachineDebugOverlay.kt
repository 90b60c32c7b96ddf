/*
 * Builds a client-side debug panel for the slot machine by wrapping a two-column GameDebugOverlay
 * with a -1 and a +1 button. The buttons send the REMOVE_BOLT and ADD_BOLT codes through
 * sendAction, which SlotMachineDebugActions.handle applies on the server. The state lines call the
 * bolts and reelTimeProbability lambdas each time the overlay asks for them, so the panel keeps no
 * copy of its own.
 */
package com.talvario.cobblemonminigames.games.slotmachine.debug

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.client.debug.DebugAction
import com.talvario.cobblemonminigames.client.debug.GameDebugOverlay
import com.talvario.cobblemonminigames.client.ui.core.LogicalViewport
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
class SlotMachineDebugOverlay(
    bolts: () -> Int,
    reelTimeProbability: () -> Double,
    sendAction: (Int) -> Unit
) {
    /**
     * reelTimeProbability is printed as a percentage without being multiplied, rounded to one
     * decimal, so 12.345 shows as 12.3.
     */
    private val overlay = GameDebugOverlay(
        game = ArcadeGame.SLOT_MACHINE,
        width = 88,
        columns = 2,
        actions = listOf(
            DebugAction("-1", SlotMachineDebugActions.REMOVE_BOLT),
            DebugAction("+1", SlotMachineDebugActions.ADD_BOLT)
        ),
        stateLines = {
            listOf(
                "Bolts: ${bolts()}",
                "RT: ${"%.1f".format(reelTimeProbability())}%"
            )
        },
        sendAction = sendAction
    )

    fun render(graphics: GuiGraphics, font: Font, viewport: LogicalViewport) {
        overlay.render(graphics, font, viewport)
    }

    fun mouseClicked(mouseX: Int, mouseY: Int, viewport: LogicalViewport): Boolean =
        overlay.mouseClicked(mouseX, mouseY, viewport)
}
