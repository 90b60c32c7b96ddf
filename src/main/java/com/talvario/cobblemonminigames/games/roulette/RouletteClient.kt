/*
 * Opens the roulette screen on the client and hands incoming state packets to it.
 */
package com.talvario.cobblemonminigames.games.roulette

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.roulette.network.RouletteStatePacket
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/** Opens [RouletteScreen] and forwards state updates to it. */
@OnlyIn(Dist.CLIENT)
object RouletteClient {
    fun open() {
        ClientScreenRouter.open(::RouletteScreen)
    }

    fun update(packet: RouletteStatePacket) {
        val mc = Minecraft.getInstance()
        // Runs the update on the client thread. If the open screen is no longer a RouletteScreen,
        // the safe cast yields null and the packet is dropped.
        mc.execute {
            (mc.screen as? RouletteScreen)?.applyState(packet)
        }
    }
}
