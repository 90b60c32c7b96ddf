/*
 * Asks the server to start a game picked on the home screen, identified by its network id.
 */
package com.talvario.cobblemonminigames.home

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class HomeActionPacket(
  val gameId: Int
) : CustomPacketPayload {
  override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

  fun handle(context: NetworkManager.PacketContext) {
    val player = context.player as? ServerPlayer ?: return
    // A request is ignored unless the player's home view is active at the moment it arrives.
    if (!SessionManager.isHomeActive(player)) {
      return
    }
    // The id arrives as a plain Int, so a value with no matching game gives null and ends the
    // handler.
    val game = ArcadeGame.fromNetworkId(gameId) ?: return
    SessionManager.openGameFromHome(player, game)
  }

  companion object {
    val TYPE = CustomPacketPayload.Type<HomeActionPacket>(
      ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "home_action")
    )

    val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, HomeActionPacket>(
      { buf, packet -> buf.writeVarInt(packet.gameId) },
      { buf -> HomeActionPacket(buf.readVarInt()) }
    )
  }
}
