/*
 * Carries a player's derby input to the server as two varints, action and value, and passes it to
 * DerbyController.handleAction. The codec writes action and then value, and reads them back in the
 * same order. handle drops the packet unless the sender is a ServerPlayer for whom SessionManager
 * reports an active ArcadeGame.DERBY session.
 */
package com.talvario.cobblemonminigames.games.derby.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.derby.DerbyController
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class DerbyActionPacket(
    val action: Int,
    val value: Int = 0
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<DerbyActionPacket> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "derby_action")
            )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, DerbyActionPacket> =
            StreamCodec.of(
                { buf, pkt -> buf.writeVarInt(pkt.action); buf.writeVarInt(pkt.value) },
                { buf -> DerbyActionPacket(buf.readVarInt(), buf.readVarInt()) }
            )
    }

    fun handle(context: NetworkManager.PacketContext) {
        // The as? cast gives null for any player that is not a ServerPlayer, and the elvis then
        // returns, so the controller only ever receives a ServerPlayer.
        val player = context.player as? ServerPlayer ?: return
        if (!SessionManager.isGameActive(player, ArcadeGame.DERBY)) return
        DerbyController.handleAction(player, action, value)
    }
}
