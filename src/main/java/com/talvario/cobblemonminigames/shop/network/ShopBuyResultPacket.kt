/*
 * The server's reply to a purchase: whether it succeeded, a coin amount and a rarity name. They
 * are encoded as a boolean, a var-long and a string, in that order. handle passes all three values
 * unchanged to ShopClient.applyBuyResult.
 */
package com.talvario.cobblemonminigames.shop.network

import com.talvario.cobblemonminigames.shop.client.ShopClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class ShopBuyResultPacket(
    val success: Boolean,
    val coins: Long,
    val rarity: String,
) : CustomPacketPayload {

    companion object {
        val TYPE = CustomPacketPayload.Type<ShopBuyResultPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "shop_buy_result"),
        )

        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, ShopBuyResultPacket>(
            { buf, pkt ->
                buf.writeBoolean(pkt.success)
                // writeVarLong uses fewer bytes for small non-negative amounts, while a negative
                // value takes the full ten bytes.
                buf.writeVarLong(pkt.coins)
                buf.writeUtf(pkt.rarity)
            },
            { buf ->
                ShopBuyResultPacket(
                    buf.readBoolean(),
                    buf.readVarLong(),
                    buf.readUtf(),
                )
            },
        )
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        ShopClient.applyBuyResult(success, coins, rarity)
    }
}
