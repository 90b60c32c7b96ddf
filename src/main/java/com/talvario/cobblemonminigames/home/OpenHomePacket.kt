/*
 * Payload that tells a client to open the home screen. It carries the enabled-game mask, taken
 * from ArcadeGameRegistry by default, and handle passes that mask to HomeClient.open.
 */
package com.talvario.cobblemonminigames.home

import com.talvario.cobblemonminigames.arcade.core.ArcadeGameRegistry
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenHomePacket(val enabledGameMask: Int = ArcadeGameRegistry.enabledGameMask()) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        HomeClient.open(enabledGameMask)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<OpenHomePacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_home"))

        /**
         * The mask travels as a VarInt and is passed straight to the constructor on read, so the
         * receiver uses the sender's mask instead of its own registry default.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenHomePacket> = StreamCodec.of(
            { buf, packet -> buf.writeVarInt(packet.enabledGameMask) },
            { buf -> OpenHomePacket(buf.readVarInt()) }
        )
    }
}
