/*
 * Client side of blackjack: open shows the blackjack screen through the router, and update passes
 * a received state packet to that screen.
 */
package com.talvario.cobblemonminigames.games.blackjack

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.blackjack.network.BlackjackStatePacket
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object BlackjackClient {
    fun open() {
        ClientScreenRouter.open { BlackjackScreen() }
    }

    fun update(packet: BlackjackStatePacket) {
        val minecraft = Minecraft.getInstance()
        // The screen check and applyState run on the client's main thread; if any other screen is
        // showing, the packet is dropped.
        minecraft.execute {
            val currentScreen = minecraft.screen
            if (currentScreen is BlackjackScreen) {
                currentScreen.applyState(packet)
            }
        }
    }
}
