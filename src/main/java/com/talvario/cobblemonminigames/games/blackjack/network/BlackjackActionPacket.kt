/*
 * Carries a player's blackjack input from client to server as two variable-length integers: an
 * action code and a value that defaults to 0. On arrival, handle drops the packet unless the
 * sender is a server player with an active blackjack session. Otherwise it passes both numbers to
 * BlackjackController.handleAction.
 */
package com.talvario.cobblemonminigames.games.blackjack.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.blackjack.BlackjackController
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class BlackjackActionPacket(val action: Int, val value: Int = 0) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        val player = context.player as? ServerPlayer ?: return
        // Packets from a player who is not in a blackjack session are ignored, so stray input
        // never calls the controller.
        if (!SessionManager.isGameActive(player, ArcadeGame.BLACKJACK)) return
        BlackjackController.handleAction(player, action, value)
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<BlackjackActionPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "blackjack_action")
        )

        /**
         * Action is written before value and read back in that same order; if only one side's
         * order changed, the two fields would be swapped.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, BlackjackActionPacket> = StreamCodec.of(
            { buf, p -> buf.writeVarInt(p.action); buf.writeVarInt(p.value) },
            { buf -> BlackjackActionPacket(buf.readVarInt(), buf.readVarInt()) }
        )
    }
}
