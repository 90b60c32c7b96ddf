/*
 * Opens the gacha screen for a machine and passes later state packets to it, so an update reaches
 * a GachaScreen only if one is showing when the queued task runs.
 */
package com.talvario.cobblemonminigames.games.gacha

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.gacha.network.GachaStatePacket
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object GachaClient {

    fun open(machine: GachaMachine) {
        ClientScreenRouter.open { GachaScreen(machine) }
    }

    fun update(packet: GachaStatePacket) {
        // Apply on the client thread to the gacha screen, if one is open.
        val minecraft = Minecraft.getInstance()
        // If another screen or no screen is open by then, the as? cast gives null and the packet
        // is dropped without effect.
        minecraft.execute {
            (minecraft.screen as? GachaScreen)?.applyState(packet)
        }
    }
}
