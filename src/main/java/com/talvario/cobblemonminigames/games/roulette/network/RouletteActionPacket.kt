/*
 * Carries an action id and an integer value from a player to the server, both as VarInts in that
 * order. The reader consumes them in the same order. On handling, the packet is dropped unless the
 * sender is a ServerPlayer with an active roulette session. Otherwise action and value go to
 * RouletteController.handleAction.
 */
package com.talvario.cobblemonminigames.games.roulette.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.roulette.RouletteController
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class RouletteActionPacket(
    val action: Int,
    val value: Int = 0,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // A context whose player is not a ServerPlayer, such as a client-side receipt, ends
        // handling silently.
        val player = context.player as? ServerPlayer ?: return
        if (!SessionManager.isGameActive(player, ArcadeGame.ROULETTE)) return
        RouletteController.handleAction(player, action, value)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<RouletteActionPacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "roulette_action"))
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, RouletteActionPacket> =
            StreamCodec.of(
                { buf, packet ->
                    buf.writeVarInt(packet.action)
                    // value defaults to 0 when omitted at construction, but it is always written
                    // so the reader can consume exactly two VarInts.
                    buf.writeVarInt(packet.value)
                },
                { buf -> RouletteActionPacket(buf.readVarInt(), buf.readVarInt()) },
            )
    }
}
