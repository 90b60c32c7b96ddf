package com.talvario.cobblemonminigames.games.slotmachine.network

import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

/**
 * Server→Client : déclenche l'ouverture du GUI de la slot machine côté client.
 *
 * Le packet ne transporte pas de données : l'encodeur n'écrit rien et
 * sa simple réception suffit à ouvrir l'écran.
 */
class OpenSlotMachinePacket : CustomPacketPayload {
    /**
     * This id must be registered identically on client and server, or the payload cannot be
     * matched.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        SlotMachineClient.open()
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenSlotMachinePacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_slot_machine")
        )
        /**
         * The encoder writes nothing and the decoder always builds a fresh instance, so the
         * payload body is zero bytes.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenSlotMachinePacket> =
            StreamCodec.of({ _, _ -> }, { _ -> OpenSlotMachinePacket() })
    }
}
