/*
 * Client-side entry points that open the derby screen and pass state packets to it.
 */
package com.talvario.cobblemonminigames.games.derby

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.derby.network.DerbyStatePacket
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object DerbyClient {
    fun open() {
        ClientScreenRouter.open(::DerbyScreen)
    }

    fun update(packet: DerbyStatePacket) {
        val minecraft = Minecraft.getInstance()
        // Queued onto the client thread; if no DerbyScreen is open then, the packet is ignored.
        minecraft.execute {
            (minecraft.screen as? DerbyScreen)?.applyState(packet)
        }
    }
}
