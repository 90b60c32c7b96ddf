/*
 * Payload with no data of its own: the client opens the snake screen through SnakeClient.open()
 * when this packet is handled, so its meaning comes only from its type id.
 */
package com.talvario.cobblemonminigames.games.snake.network

import com.talvario.cobblemonminigames.games.snake.SnakeClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenSnakePacket : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /**
     * The context is not used, and no player or side check happens before opening.
     */
    fun handle(context: NetworkManager.PacketContext) {
        SnakeClient.open()
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<OpenSnakePacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_snake"))

        /**
         * The writer puts no bytes on the wire and the reader ignores the buffer, so each decode
         * yields a fresh, empty instance.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenSnakePacket> =
            StreamCodec.of(
                { _, _ -> },
                { OpenSnakePacket() }
            )
    }
}
