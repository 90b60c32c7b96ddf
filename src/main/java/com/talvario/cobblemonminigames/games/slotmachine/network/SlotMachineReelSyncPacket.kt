/*
 * Carries one int from server to client, and handle passes the whole packet to
 * SlotMachineClient.sync. The codec writes and reads that single field in the same order, and both
 * sides use the TYPE id to recognise the payload.
 */
package com.talvario.cobblemonminigames.games.slotmachine.network

import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

/**
 * Serveur→Client : synchronise l'état du spin des réels.
 *
 * Le client reçoit [spinElapsedTicks], le nombre de ticks écoulés depuis le début du spin.
 */
class SlotMachineReelSyncPacket(
    val spinElapsedTicks: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        SlotMachineClient.sync(this)
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<SlotMachineReelSyncPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "slot_machine_reel_sync")
        )
        /**
         * As a VarInt, a tick count up to 127 takes one byte, while a negative count would take
         * five.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, SlotMachineReelSyncPacket> =
            StreamCodec.of(
                { buf, pkt -> buf.writeVarInt(pkt.spinElapsedTicks) },
                { buf -> SlotMachineReelSyncPacket(buf.readVarInt()) }
            )
    }
}
