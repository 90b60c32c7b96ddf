/*
 * Client-to-server payload that carries a player's game input as an action code and an optional
 * value. When it arrives, the server checks that the sender is a server player with this game
 * active, then passes both ints to the controller.
 */
package com.talvario.cobblemonminigames.games.voltorbflip.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.voltorbflip.VoltorbFlipController

import dev.architectury.networking.NetworkManager

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

/**
 * value defaults to -1 when an action needs no argument, but it is still written on the wire.
 */
class VoltorbFlipActionPacket(val action: Int, val value: Int = -1) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        val player = context.player as? ServerPlayer ?: return
        // Drops input unless this game is the player's active one, so the controller only sees
        // input for a running session.
        if (!SessionManager.isGameActive(player, ArcadeGame.VOLTORB_FLIP)) return
        VoltorbFlipController.handleAction(player, action, value)
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<VoltorbFlipActionPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "voltorb_flip_action")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, VoltorbFlipActionPacket> = StreamCodec.of(
            { buf, packet ->
                buf.writeVarInt(packet.action)
                // Both fields are written as VarInts in the same order the decoder reads them. A
                // value of -1 takes five bytes as a VarInt.
                buf.writeVarInt(packet.value)
            },
            { buf ->
                VoltorbFlipActionPacket(buf.readVarInt(), buf.readVarInt())
            }
        )
    }
}
