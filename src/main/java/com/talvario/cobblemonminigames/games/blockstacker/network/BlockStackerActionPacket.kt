/*
 * Carries one integer action from a client to the server. The codec writes it as a single VarInt.
 * On receipt, handle drops the packet unless the sender is a ServerPlayer whose active game is the
 * block stacker. Otherwise it passes the action to BlockStackerController.handleAction.
 */
package com.talvario.cobblemonminigames.games.blockstacker.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.blockstacker.BlockStackerController
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class BlockStackerActionPacket(val action: Int) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<BlockStackerActionPacket> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "block_stacker_action")
        )
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, BlockStackerActionPacket> = StreamCodec.of(
            { buf, pkt -> buf.writeVarInt(pkt.action) },
            { buf -> BlockStackerActionPacket(buf.readVarInt()) }
        )
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // The safe cast yields null for any player that is not a ServerPlayer, and the packet is
        // then ignored.
        val player = context.player as? ServerPlayer ?: return
        // Actions from a player with no session, or in another arcade game, stop here and never
        // reach the controller.
        if (!SessionManager.isGameActive(player, ArcadeGame.BLOCK_STACKER)) return
        BlockStackerController.handleAction(player, action)
    }
}
