/*
 * Sends one integer action from client to server. On the server, handle() drops the action unless
 * the sender is a ServerPlayer whose Flappy Bird game is active, and otherwise passes it to
 * FlappyBirdController.handleAction.
 */
package com.talvario.cobblemonminigames.games.flappybird.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.flappybird.FlappyBirdController

import dev.architectury.networking.NetworkManager

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

// C2S Packet: a player action in Flappy Bird
class FlappyBirdActionPacket(val action: Int) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<FlappyBirdActionPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "flappybird_action")
        )

        /**
         * The payload is just the action as a single VarInt. Writing and reading one value keeps
         * both sides in step.
         */
        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, FlappyBirdActionPacket>(
            { buf, packet -> buf.writeVarInt(packet.action) },
            { buf -> FlappyBirdActionPacket(buf.readVarInt()) }
        )
    }

    fun handle(context: NetworkManager.PacketContext) {
        // A context whose player is not a ServerPlayer ends here without any effect.
        val player = context.player as? ServerPlayer ?: return

        // Ignore actions when the game is not active
        if (!SessionManager.isGameActive(player, ArcadeGame.FLAPPY_BIRD)) return

        // Reached only after the active-game check, so the controller never sees actions for an
        // inactive game.
        FlappyBirdController.handleAction(player, action)
    }
}
