/*
 * Connects the client to the slot machine screen: open shows a new SlotMachineScreen through
 * ClientScreenRouter, while update and sync pass server packets to it. Both handlers queue their
 * work with minecraft.execute so the screen is read on the client thread.
 */
package com.talvario.cobblemonminigames.games.slotmachine

import com.talvario.cobblemonminigames.client.navigation.ClientScreenRouter
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineReelSyncPacket
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineStatePacket
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object SlotMachineClient {
    fun open() {
        ClientScreenRouter.open { SlotMachineScreen() }
    }

    fun update(packet: SlotMachineStatePacket) {
        val minecraft = Minecraft.getInstance()
        minecraft.execute {
            (minecraft.screen as? SlotMachineScreen)?.applyState(packet)
        }
    }

    fun sync(packet: SlotMachineReelSyncPacket) {
        val minecraft = Minecraft.getInstance()
        // If another screen is open when the task runs, the as? cast yields null and the packet is
        // dropped.
        minecraft.execute {
            (minecraft.screen as? SlotMachineScreen)?.applyReelSync(packet.spinElapsedTicks)
        }
    }
}
