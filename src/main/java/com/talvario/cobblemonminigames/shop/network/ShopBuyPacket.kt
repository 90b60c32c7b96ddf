/*
 * A client-to-server purchase request that names a shop entry by category id, subcategory name and
 * entry key. The codec sends the three strings in that fixed order and decodes them by position.
 * handle forwards them to ShopController.handleBuy only after checking who sent them.
 */
package com.talvario.cobblemonminigames.shop.network

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.shop.ShopController
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class ShopBuyPacket(
    val categoryId: String,
    val subcategoryName: String,
    val entryKey: String,
) : CustomPacketPayload {

    companion object {
        val TYPE = CustomPacketPayload.Type<ShopBuyPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "shop_buy"),
        )

        /**
         * The reader must call readUtf in the same order as the writer calls writeUtf, because the
         * strings carry no field names on the wire.
         */
        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, ShopBuyPacket>(
            { buf, pkt ->
                buf.writeUtf(pkt.categoryId)
                buf.writeUtf(pkt.subcategoryName)
                buf.writeUtf(pkt.entryKey)
            },
            { buf ->
                ShopBuyPacket(buf.readUtf(), buf.readUtf(), buf.readUtf())
            },
        )
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // A packet whose player is not a ServerPlayer is dropped without a reply.
        val player = context.getPlayer() as? ServerPlayer ?: return
        // A buy is ignored unless SessionManager reports the SHOP game active for this player.
        if (!SessionManager.isGameActive(player, ArcadeGame.SHOP)) return
        ShopController.handleBuy(player, categoryId, subcategoryName, entryKey)
    }
}
