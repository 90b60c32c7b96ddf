/*
 * Fieldless payload whose handler opens the roulette screen through RouletteClient.open. Its codec
 * writes nothing and builds a fresh instance on read. The type id cobblemonminigames:open_roulette
 * is therefore the only thing that distinguishes it on the wire, and the packet context is
 * ignored.
 */
package com.talvario.cobblemonminigames.games.roulette.network

import com.talvario.cobblemonminigames.games.roulette.RouletteClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenRoulettePacket : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        RouletteClient.open()
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<OpenRoulettePacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_roulette"))
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenRoulettePacket> =
            StreamCodec.of({ _, _ -> }, { OpenRoulettePacket() })
    }
}
