/*
 * Carries the three coin case balances from the server to the client. The codec writes them as
 * var-longs in the order stored, inventory, total, and reads them back in the same order. handle
 * passes the values unchanged to CoinCaseClient.update. TYPE names the payload under the mod
 * namespace.
 */
package com.talvario.cobblemonminigames.arcade.economy

import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class CoinCaseUpdatePacket(
    val storedCoins: Long,
    val inventoryCoins: Long,
    val totalCoins: Long
) : CustomPacketPayload {
    /**
     * Every instance reports the single shared TYPE.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        CoinCaseClient.update(storedCoins, inventoryCoins, totalCoins)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<CoinCaseUpdatePacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "coin_case_update"))

        /**
         * The writer and the reader must keep the same field order. Swapping either one would give
         * the client mismatched balances.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, CoinCaseUpdatePacket> =
            StreamCodec.of(
                { buf, packet ->
                    buf.writeVarLong(packet.storedCoins)
                    buf.writeVarLong(packet.inventoryCoins)
                    buf.writeVarLong(packet.totalCoins)
                },
                { buf ->
                    CoinCaseUpdatePacket(
                        storedCoins = buf.readVarLong(),
                        inventoryCoins = buf.readVarLong(),
                        totalCoins = buf.readVarLong()
                    )
                }
            )
    }
}
