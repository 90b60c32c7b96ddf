/*
 * Server-to-client payload with no body that tells the client to open the game screen. Its codec
 * writes no bytes and decodes into a new empty instance.
 */
package com.talvario.cobblemonminigames.games.voltorbflip.network

import com.talvario.cobblemonminigames.games.voltorbflip.VoltorbFlipClient

import dev.architectury.networking.NetworkManager

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenVoltorbFlipPacket : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /**
     * The context is not used, and nothing is read from the packet. The client router opens the
     * screen.
     */
    fun handle(context: NetworkManager.PacketContext) {
        VoltorbFlipClient.open()
    }

    companion object {
        /**
         * This identifier must be the same on both sides for the payload to be registered and sent
         * to the right handler.
         */
        val TYPE = CustomPacketPayload.Type<OpenVoltorbFlipPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_voltorb_flip")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenVoltorbFlipPacket> = StreamCodec.of(
            { _: RegistryFriendlyByteBuf, _: OpenVoltorbFlipPacket -> },
            { _: RegistryFriendlyByteBuf -> OpenVoltorbFlipPacket() }
        )
    }
}
