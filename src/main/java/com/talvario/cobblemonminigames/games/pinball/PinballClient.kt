/*
 * Applies pinball state from the server on the client. An open packet replaces the current screen
 * with a new PinballScreen, and any other packet updates the open PinballScreen only when its
 * token matches.
 */
package com.talvario.cobblemonminigames.games.pinball

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object PinballClient {
    fun update(packet: PinballStatePacket) {
        val client = Minecraft.getInstance()
        if (packet.open) client.setScreen(PinballScreen(packet))
        else (client.screen as? PinballScreen)?.takeIf { it.token == packet.token }?.applyState(packet)
    }
}
