/*
 * Carries a sound id with volume and pitch from server to client as a custom payload, and hands
 * them to ArcadeSoundClient when handled.
 */
package com.talvario.cobblemonminigames.sound

import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class ArcadeSoundPacket(val sound: ResourceLocation, val volume: Float, val pitch: Float) : CustomPacketPayload {

    companion object {
        val TYPE = CustomPacketPayload.Type<ArcadeSoundPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_sound")
        )

        /**
         * The decoder must read fields in the same order the encoder writes them (id, then volume,
         * then pitch); changing one side alone would misread or swap values.
         */
        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, ArcadeSoundPacket>(
            { buffer, packet ->
                buffer.writeResourceLocation(packet.sound)
                buffer.writeFloat(packet.volume)
                buffer.writeFloat(packet.pitch)
            },
            { buffer ->
                ArcadeSoundPacket(buffer.readResourceLocation(), buffer.readFloat(), buffer.readFloat())
            }
        )
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // The packet context is not used; only the three decoded fields are passed on.
        ArcadeSoundClient.play(sound, volume, pitch)
    }
}
