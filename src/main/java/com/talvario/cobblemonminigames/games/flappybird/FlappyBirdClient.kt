/*
 * Opens the Flappy Bird screen through the client router and passes server state packets to it,
 * ignoring any packet that arrives while another screen is showing.
 */
package com.talvario.cobblemonminigames.games.flappybird

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.flappybird.network.FlappyBirdStatePacket
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/** Client-only Flappy Bird screen management. Loaded only on the physical client. */
@OnlyIn(Dist.CLIENT)
object FlappyBirdClient {
    fun open() {
        ClientScreenRouter.open { FlappyBirdScreen() }
    }

    fun update(packet: FlappyBirdStatePacket) {
        val minecraft = Minecraft.getInstance()
        // The cast and apply are queued onto the client thread, so the screen is read and updated
        // there rather than on the thread that received the packet.
        minecraft.execute {
            (minecraft.screen as? FlappyBirdScreen)?.applyState(packet)
        }
    }
}
