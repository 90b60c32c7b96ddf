/*
 * Tells the client to open the blackjack screen. The packet has no fields, so handle only calls
 * BlackjackClient.open.
 */
package com.talvario.cobblemonminigames.games.blackjack.network

import com.talvario.cobblemonminigames.games.blackjack.BlackjackClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenBlackjackPacket : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        BlackjackClient.open()
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<OpenBlackjackPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_blackjack")
        )

        /**
         * The encoder writes nothing, and the decoder ignores the buffer and returns a new empty
         * instance, so the packet's arrival alone is the message.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenBlackjackPacket> = StreamCodec.of(
            { _, _ -> },
            { OpenBlackjackPacket() }
        )
    }
}
