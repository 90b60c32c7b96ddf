package com.talvario.cobblemonminigames.games.slotmachine.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineController
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

/**
 * Client→Server : notifie le serveur d'une action sur l'écran de la slot machine,
 * sous forme d'un couple d'entiers (`action`, `value`).
 *
 * Le serveur valide que le joueur a une session SLOT_MACHINE active avant de déléguer au controller.
 */
class SlotMachineActionPacket(val action: Int, val value: Int) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // Returns without acting when the context player is not a ServerPlayer.
        val player = context.player as? ServerPlayer ?: return
        // Drops actions unless a SLOT_MACHINE session is active, for example a packet arriving
        // after the session ended.
        if (!SessionManager.isGameActive(player, ArcadeGame.SLOT_MACHINE)) return
        SlotMachineController.handleAction(player, action, value)
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<SlotMachineActionPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "slot_machine_action")
        )
        /**
         * Fields are written and read in the same order, action then value. A VarInt takes 1 byte
         * for 0..127 but 5 bytes for any negative value.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, SlotMachineActionPacket> =
            StreamCodec.of(
                { buf, pkt -> buf.writeVarInt(pkt.action); buf.writeVarInt(pkt.value) },
                { buf -> SlotMachineActionPacket(buf.readVarInt(), buf.readVarInt()) }
            )
    }
}
