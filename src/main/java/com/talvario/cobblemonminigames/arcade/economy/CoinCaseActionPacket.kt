/*
 * Client-to-server request to deposit or withdraw coins through the coin case. The codec writes
 * the action id and amount as two var-ints and reads them back in the same order. handle forwards
 * the decoded pair to CoinCaseController.
 */
package com.talvario.cobblemonminigames.arcade.economy

import com.talvario.cobblemonminigames.arcade.core.SessionManager
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

class CoinCaseActionPacket(
    val actionId: Int,
    val amount: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        val player = context.player as? ServerPlayer ?: return
        // Requests from a player with no active coin case session are dropped, so this only acts
        // after CoinCaseController.open has run for them.
        if (!SessionManager.isCoinCaseActive(player)) return

        // An unknown action id is treated as DEPOSIT, and the raw amount is clamped by the
        // controller.
        CoinCaseController.handleAction(player, CoinCaseAction.byId(actionId), amount)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<CoinCaseActionPacket> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "coin_case_action")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, CoinCaseActionPacket> = StreamCodec.of(
            { buffer, packet ->
                buffer.writeVarInt(packet.actionId)
                buffer.writeVarInt(packet.amount)
            },
            { buffer ->
                CoinCaseActionPacket(
                    actionId = buffer.readVarInt(),
                    amount = buffer.readVarInt()
                )
            }
        )
    }
}
