/*
 * Carries an action code and an integer value as VarInts. handle runs them on the server and
 * passes them to GachaController only when the player is in an active GACHA session.
 */
package com.talvario.cobblemonminigames.games.gacha.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.gacha.GachaController
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class GachaActionPacket(
    val action: Int,
    val value: Int = 0,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // A sender that is not a ServerPlayer makes the packet do nothing.
        val player = context.player as? ServerPlayer ?: return
        // Actions from players outside the gacha game are dropped here, before the controller sees
        // them.
        if (!SessionManager.isGameActive(player, ArcadeGame.GACHA)) return
        GachaController.handleAction(player, action, value)
    }

    companion object {
        /**
         * Identifies this payload as cobblemonminigames:gacha_action.
         */
        val TYPE: CustomPacketPayload.Type<GachaActionPacket> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "gacha_action")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, GachaActionPacket> = StreamCodec.of(
            { buf, packet ->
                buf.writeVarInt(packet.action)
                // The decoder below must read the fields in this same order, action then value.
                buf.writeVarInt(packet.value)
            },
            { buf ->
                GachaActionPacket(
                    action = buf.readVarInt(),
                    value = buf.readVarInt(),
                )
            },
        )
    }
}
