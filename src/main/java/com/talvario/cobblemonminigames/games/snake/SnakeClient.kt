/*
 * Opens the snake screen through ClientScreenRouter and applies incoming state packets to it.
 */
package com.talvario.cobblemonminigames.games.snake

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.snake.network.SnakeStatePacket
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object SnakeClient {
    fun open() {
        ClientScreenRouter.open { SnakeScreen() }
    }

    fun update(packet: SnakeStatePacket) {
        val client = Minecraft.getInstance()
        // Moves the work onto the client's main thread, where the screen may safely be read and
        // changed.
        client.execute {
            val screen = client.screen
            // If another screen, or no screen, is open, the packet is dropped.
            if (screen is SnakeScreen) {
                screen.applyState(packet)
            }
        }
    }
}
