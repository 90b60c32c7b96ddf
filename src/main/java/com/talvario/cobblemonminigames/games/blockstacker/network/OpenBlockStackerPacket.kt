/*
 * Signals the receiver to open the block stacker view, with no data attached. handle ignores the
 * context and calls BlockStackerClient.open.
 */
package com.talvario.cobblemonminigames.games.blockstacker.network

import com.talvario.cobblemonminigames.games.blockstacker.BlockStackerClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenBlockStackerPacket : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<OpenBlockStackerPacket> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_block_stacker")
        )
        /**
         * The encoder writes nothing and the decoder builds a fresh instance, so the body is empty
         * and only TYPE tells this packet apart.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenBlockStackerPacket> = StreamCodec.of(
            { _, _ -> },
            { _ -> OpenBlockStackerPacket() }
        )
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        BlockStackerClient.open()
    }
}
