/*
 * Tells the client to open the derby screen by calling DerbyClient.open when it arrives. The
 * packet has no fields, so its codec writes nothing and the decoder builds a fresh instance from
 * an empty payload. Only its open_derby type id sets it apart.
 */
package com.talvario.cobblemonminigames.games.derby.network

import com.talvario.cobblemonminigames.games.derby.DerbyClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenDerbyPacket : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<OpenDerbyPacket> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_derby")
            )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenDerbyPacket> =
            StreamCodec.of(
                { _, _ -> },
                { _ -> OpenDerbyPacket() }
            )
    }

    /**
     * Receipt alone triggers DerbyClient.open, and the context is ignored.
     */
    fun handle(context: NetworkManager.PacketContext) {
        DerbyClient.open()
    }
}
