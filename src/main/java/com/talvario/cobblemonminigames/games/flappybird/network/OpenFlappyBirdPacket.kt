/*
 * An empty trigger from server to client. Its arrival alone makes the receiving client call
 * FlappyBirdClient.open().
 */
package com.talvario.cobblemonminigames.games.flappybird.network

import com.talvario.cobblemonminigames.games.flappybird.FlappyBirdClient

import dev.architectury.networking.NetworkManager

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

// S2C Packet: Tells the Client to open the GUI
class OpenFlappyBirdPacket : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Each of the three Flappy Bird packets uses its own path under the same namespace. This
         * id must stay unique and must match on both sides for the packet to be recognised.
         */
        val TYPE = CustomPacketPayload.Type<OpenFlappyBirdPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_flappybird")
        )

        /**
         * The encoder writes nothing and the decoder builds a fresh instance, so the payload is
         * zero bytes and the type id alone carries the message.
         */
        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, OpenFlappyBirdPacket>(
            { buf: RegistryFriendlyByteBuf, packet: OpenFlappyBirdPacket ->
                // Empty buffer for a simple trigger
            },
            { buf: RegistryFriendlyByteBuf ->
                OpenFlappyBirdPacket()
            }
        )
    }

    fun handle(context: NetworkManager.PacketContext) {
        // Run on Client
        FlappyBirdClient.open()
    }
}
