/*
 * Sends a numeric view command from the client to the server, where handle acts on the player's
 * session through SessionManager. Action 0 closes the active view. Action 1 returns to the home
 * screen, but only when the active game is the shop and that shop was opened from home. Any other
 * code does nothing.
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

class ArcadeViewActionPacket(
  val action: Int
) : CustomPacketPayload {
  override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

  fun handle(context: NetworkManager.PacketContext) {
    // The packet is dropped when the context player is not a ServerPlayer.
    val player = context.player as? ServerPlayer ?: return
    when (action) {
      ACTION_CLOSE -> SessionManager.closeActiveView(player)
      ACTION_SHOP_HOME -> {
        if (SessionManager.isGameActive(player, ArcadeGame.SHOP) &&
          SessionManager.isOpenedFromHome(player)
        ) {
          SessionManager.openHome(player)
        }
      }
    }
  }

  companion object {
    const val ACTION_CLOSE = 0
    const val ACTION_SHOP_HOME = 1

    val TYPE = CustomPacketPayload.Type<ArcadeViewActionPacket>(
      ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_view_action")
    )

    val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, ArcadeViewActionPacket>(
      { buf, packet -> buf.writeVarInt(packet.action) },
      { buf -> ArcadeViewActionPacket(buf.readVarInt()) }
    )
  }
}
