/*
 * Routes Block Stacker state packets to the client's game screen: update either closes the screen
 * on a quit message or hands the packet to the screen's applyState.
 */
package com.talvario.cobblemonminigames.games.blockstacker

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.blockstacker.network.BlockStackerStatePacket
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object BlockStackerClient {
    fun open() {
        ClientScreenRouter.openIfAbsent(::BlockStackerScreen)
    }

    fun update(packet: BlockStackerStatePacket) {
        // A "QUIT" message closes the game screen instead of updating it
        if (packet.message == "QUIT") {
            ClientScreenRouter.close<BlockStackerScreen>()
            // Returning here keeps the quit packet from reaching updateOrOpen below, which could
            // reopen the screen.
            return
        }
        ClientScreenRouter.updateOrOpen(::BlockStackerScreen) {
            it.applyState(packet)
        }
    }
}
