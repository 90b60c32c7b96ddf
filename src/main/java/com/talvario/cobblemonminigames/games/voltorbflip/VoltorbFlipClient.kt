/*
 * Client-side hooks that open the game screen and pass received state packets to it.
 */
package com.talvario.cobblemonminigames.games.voltorbflip

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.voltorbflip.network.VoltorbFlipStatePacket

import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object VoltorbFlipClient {
    fun open() {
        ClientScreenRouter.open(::VoltorbFlipScreen)
    }

    fun update(packet: VoltorbFlipStatePacket) {
        val minecraft = Minecraft.getInstance()
        // The work is moved onto the client thread before the screen is touched; if another screen
        // is open by then, the packet is ignored.
        minecraft.execute {
            val screen = minecraft.screen as? VoltorbFlipScreen
            screen?.applyState(packet)
        }
    }
}
