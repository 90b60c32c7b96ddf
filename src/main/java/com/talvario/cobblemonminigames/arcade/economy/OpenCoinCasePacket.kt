/*
 * Server-to-client payload carrying a player's stored, loose and total coin counts, which the
 * client hands to CoinCaseClient.open on receipt. The codec writes the three values as
 * variable-length longs in constructor order and reads them back in that same order, so any new
 * field must be added at the same position in both.
 */
package com.talvario.cobblemonminigames.arcade.economy

import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class OpenCoinCasePacket(
    val storedCoins: Long,
    val inventoryCoins: Long,
    val totalCoins: Long
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        CoinCaseClient.open(storedCoins, inventoryCoins, totalCoins)
    }

    companion object {
        /**
         * This id must match the one registered on both sides for the payload to be routed here.
         */
        val TYPE = CustomPacketPayload.Type<OpenCoinCasePacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_coin_case")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenCoinCasePacket> = StreamCodec.of(
            { buf, pkt ->
                buf.writeVarLong(pkt.storedCoins)
                // Order must stay stored, inventory, total to line up with the reader below.
                buf.writeVarLong(pkt.inventoryCoins)
                buf.writeVarLong(pkt.totalCoins)
            },
            { buf ->
                OpenCoinCasePacket(
                    buf.readVarLong(),
                    buf.readVarLong(),
                    buf.readVarLong()
                )
            }
        )
    }
}
