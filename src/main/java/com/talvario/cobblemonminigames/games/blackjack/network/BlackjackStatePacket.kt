/*
 * Carries a full snapshot of one player's blackjack table from server to client, and handle passes
 * the whole packet to BlackjackClient.update. The codec writes each field in a fixed order and the
 * reader rebuilds the packet in that same order, so adding or moving a field means changing both
 * lambdas together. Each hand travels as a count followed by that many card ids, capped at
 * MAX_HAND_CARDS entries.
 */
package com.talvario.cobblemonminigames.games.blackjack.network

import com.talvario.cobblemonminigames.games.blackjack.BlackjackClient
import com.talvario.cobblemonminigames.games.blackjack.BlackjackController.MAX_HAND_CARDS
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class BlackjackStatePacket(
    val balance: Long,
    val wager: Int,
    val phase: Int,
    val optionMode: Int,
    val selectedOption: Int,
    val playerCards: List<Int>,
    val dealerCards: List<Int>,
    val dealerHoleHidden: Boolean,
    val playerTotal: Int,
    val dealerTotal: Int,
    val insurance: Boolean,
    val result: Int,
    val payout: Int,
    val resultTicks: Int,
    val message: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        BlackjackClient.update(this)
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<BlackjackStatePacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "blackjack_state")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, BlackjackStatePacket> = StreamCodec.of(
            { buf, p ->
                buf.writeVarLong(p.balance)
                buf.writeVarInt(p.wager)
                buf.writeVarInt(p.phase)
                buf.writeVarInt(p.optionMode)
                buf.writeVarInt(p.selectedOption)
                // The player's hand goes before the dealer's, matching the order of the two
                // readCards calls in the decoder.
                writeCards(buf, p.playerCards)
                writeCards(buf, p.dealerCards)
                buf.writeBoolean(p.dealerHoleHidden)
                buf.writeVarInt(p.playerTotal)
                buf.writeVarInt(p.dealerTotal)
                buf.writeBoolean(p.insurance)
                buf.writeVarInt(p.result)
                buf.writeVarInt(p.payout)
                buf.writeVarInt(p.resultTicks)
                // The writer and the reader both cap the message at 32 characters, so any text
                // sent in this field has to stay that short.
                buf.writeUtf(p.message, 32)
            },
            { buf ->
                BlackjackStatePacket(
                    balance = buf.readVarLong(),
                    wager = buf.readVarInt(),
                    phase = buf.readVarInt(),
                    optionMode = buf.readVarInt(),
                    selectedOption = buf.readVarInt(),
                    playerCards = readCards(buf),
                    dealerCards = readCards(buf),
                    dealerHoleHidden = buf.readBoolean(),
                    playerTotal = buf.readVarInt(),
                    dealerTotal = buf.readVarInt(),
                    insurance = buf.readBoolean(),
                    result = buf.readVarInt(),
                    payout = buf.readVarInt(),
                    resultTicks = buf.readVarInt(),
                    message = buf.readUtf(32),
                )
            }
        )

        // A hand is sent with at most 9 cards
        private fun writeCards(buf: RegistryFriendlyByteBuf, cards: List<Int>) {
            // The count is capped the same way as the list below, so it always matches the number
            // of ids written. For example, a hand of MAX_HAND_CARDS + 2 cards sends a count of
            // MAX_HAND_CARDS and only the first MAX_HAND_CARDS ids.
            buf.writeVarInt(cards.size.coerceAtMost(MAX_HAND_CARDS))
            cards.take(MAX_HAND_CARDS).forEach { buf.writeVarInt(it) }
        }

        // Rejects oversized hands and clamps card ids to the 52-card deck
        private fun readCards(buf: RegistryFriendlyByteBuf): List<Int> {
            val count = buf.readVarInt()
            // A negative or oversized count makes require throw, so the whole packet fails to
            // decode instead of the reader building an unbounded list.
            require(count in 0..MAX_HAND_CARDS) { "Blackjack hand size out of bounds: $count" }
            // Out-of-range ids are clamped rather than rejected: -3 becomes 0 and 60 becomes 51.
            return List(count) { buf.readVarInt().coerceIn(0, 51) }
        }
    }
}
