/*
 * Tells the client to open the shop screen. The codec writes showBack as a single boolean, and
 * handle passes it straight to ShopClient.open without any other check.
 */
package com.talvario.cobblemonminigames.shop.network

import com.talvario.cobblemonminigames.shop.client.ShopClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenShopPacket(val showBack: Boolean) : CustomPacketPayload {
    companion object {
        /**
         * Sender and receiver must register under this same identifier, or the bytes never reach
         * this codec.
         */
        val TYPE = CustomPacketPayload.Type<OpenShopPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_shop"),
        )

        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, OpenShopPacket>(
            { buf, pkt -> buf.writeBoolean(pkt.showBack) },
            { buf -> OpenShopPacket(buf.readBoolean()) },
        )
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        ShopClient.open(showBack)
    }
}
