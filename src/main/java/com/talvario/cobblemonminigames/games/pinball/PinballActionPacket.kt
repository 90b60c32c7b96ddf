/*
 * Carries one pinball input from client to server. The codec writes the token as a fixed long,
 * then action and input as var-ints, and reads them back in the same order. On the server, handle
 * passes the sender and the three values to PinballController.action.
 */
package com.talvario.cobblemonminigames.games.pinball

import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class PinballActionPacket(
    val token: Long,
    val action: Int,
    val input: Int = 0
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PinballActionPacket> = TYPE

    /**
     * The call runs only when the context's player is a ServerPlayer, so other contexts do
     * nothing.
     */
    fun handle(context: NetworkManager.PacketContext) {
        (context.player as? ServerPlayer)?.let { PinballController.action(it, token, action, input) }
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<PinballActionPacket> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "pinball_action")
        )
        /**
         * The write and read order must stay matched. Input defaults to 0 only in the constructor
         * and is still always sent.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, PinballActionPacket> = StreamCodec.of(
            { b, p -> b.writeLong(p.token); b.writeVarInt(p.action); b.writeVarInt(p.input) },
            { b -> PinballActionPacket(b.readLong(), b.readVarInt(), b.readVarInt()) }
        )
    }
}
