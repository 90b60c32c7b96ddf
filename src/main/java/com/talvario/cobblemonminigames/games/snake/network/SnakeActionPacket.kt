/*
 * Carries an action code and an integer value from a player to the server. On arrival, handle
 * checks who sent it and then passes both numbers to SnakeController.handleAction. STREAM_CODEC
 * encodes the pair as two VarInts.
 */
package com.talvario.cobblemonminigames.games.snake.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.snake.SnakeController
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

/**
 * value defaults to 0, so an action that needs no argument can be built with only its code.
 */
class SnakeActionPacket(
    val action: Int,
    val value: Int = 0
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // The packet is dropped silently when the context's player is not a ServerPlayer.
        val player = context.player as? ServerPlayer ?: return
        // Actions from a player whose active game is not SNAKE are ignored, so the controller only
        // sees players that SessionManager reports as playing this game.
        if (!SessionManager.isGameActive(player, ArcadeGame.SNAKE)) return

        SnakeController.handleAction(player, action, value)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<SnakeActionPacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "snake_action"))

        /**
         * action is written before value, and the reader takes them in the same order, so both
         * sides must be changed together.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, SnakeActionPacket> =
            StreamCodec.of(
                { buf, packet ->
                    buf.writeVarInt(packet.action)
                    buf.writeVarInt(packet.value)
                },
                { buf ->
                    SnakeActionPacket(
                        buf.readVarInt(),
                        buf.readVarInt()
                    )
                }
            )
    }
}
