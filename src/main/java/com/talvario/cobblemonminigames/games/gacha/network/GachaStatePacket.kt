/*
 * Carries a snapshot of the player's gacha balance, wager limits, machine phase, odds and latest
 * result from server to client, where handle passes the decoded object to GachaClient.update.
 * STREAM_CODEC writes and reads every field in one fixed order, so both lambdas must change
 * together. Unbounded parts are made fixed or bounded on the wire: the rarity list is always four
 * entries, aspects are capped at MAX_ASPECTS, and strings have length limits. The decoder also
 * clamps the basis-point values to 0..10,000, which is zero to one hundred percent.
 */
package com.talvario.cobblemonminigames.games.gacha.network

import com.talvario.cobblemonminigames.games.gacha.GachaClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/** Server -> client: the player's gacha balance plus the current machine state. */
class GachaStatePacket(
    val balance: Long,
    val wager: Int,
    val minWager: Int,
    val maxWager: Int,
    val machine: Int,
    val phase: Int,
    val phaseTicks: Int,
    val newChanceBasisPoints: Int,
    val showsNewChance: Boolean,
    val rarestItem: ItemStack,
    val rarestItemBasisPoints: Int,
    val rarityBasisPoints: List<Int>,
    val resultSpecies: String,
    val resultAspects: List<String>,
    val resultRarity: Int,
    val resultIsNew: Boolean,
    val resultShiny: Boolean,
    val resultSpecialAspect: Boolean,
    val resultItem: ItemStack,
    val resultItemQuantity: Int,
    val message: String
) : CustomPacketPayload {

    /**
     * Returns the shared TYPE, so the id used at registration and at dispatch is always the same.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // The context is not used; the whole packet goes to the client-side gacha state.
        GachaClient.update(this)
    }

    companion object {
        /**
         * The namespace and path here must match on server and client, or the payload will not be
         * routed to this codec.
         */
        val TYPE: CustomPacketPayload.Type<GachaStatePacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "gacha_state"))

        /** Fixed rarity tier count. */
        private const val RARITY_COUNT = 4
        /**
         * The encoder clips to this cap and readAspects rejects anything above it, so the two
         * sides agree on the bound.
         */
        private const val MAX_ASPECTS = 16

        /**
         * The reader takes fields strictly in write order with no tags, so any change to one
         * lambda's order or types shifts every later field.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, GachaStatePacket> = StreamCodec.of(
            { buf, p ->
                buf.writeVarLong(p.balance)
                buf.writeVarInt(p.wager)
                buf.writeVarInt(p.minWager)
                buf.writeVarInt(p.maxWager)
                buf.writeVarInt(p.machine)
                buf.writeVarInt(p.phase)
                buf.writeVarInt(p.phaseTicks)
                buf.writeVarInt(p.newChanceBasisPoints)
                buf.writeBoolean(p.showsNewChance)
                // The optional codec also accepts an empty stack, so "no rarest item" can be sent.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.rarestItem)
                buf.writeVarInt(p.rarestItemBasisPoints)
                // Fixed-length so the decoder knows the count without a prefix; ragged
                // input is clipped/padded rather than written through.
                p.rarityBasisPoints.take(RARITY_COUNT).forEach { buf.writeVarInt(it) }
                // For a two-element list this writes two values and then two zeros. For six
                // elements, take(4) writes four and the negative remainder is coerced to zero
                // pads.
                repeat((RARITY_COUNT - p.rarityBasisPoints.size).coerceAtLeast(0)) { buf.writeVarInt(0) }
                // The decoder reads with the same 128 limit; the two limits must stay equal.
                buf.writeUtf(p.resultSpecies, 128)
                // The count is clipped the same way as the list below, so 20 aspects send a count
                // of 16 followed by exactly 16 strings.
                buf.writeVarInt(p.resultAspects.size.coerceAtMost(MAX_ASPECTS))
                p.resultAspects.take(MAX_ASPECTS).forEach { buf.writeUtf(it, 64) }
                buf.writeVarInt(p.resultRarity)
                buf.writeBoolean(p.resultIsNew)
                buf.writeBoolean(p.resultShiny)
                buf.writeBoolean(p.resultSpecialAspect)
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.resultItem)
                buf.writeVarInt(p.resultItemQuantity)
                // The message is capped at 32 characters, matching readUtf(32) at the end of the
                // decoder.
                buf.writeUtf(p.message, 32)
            },
            { buf ->
                GachaStatePacket(
                    balance = buf.readVarLong(),
                    wager = buf.readVarInt(),
                    minWager = buf.readVarInt(),
                    maxWager = buf.readVarInt(),
                    machine = buf.readVarInt(),
                    phase = buf.readVarInt(),
                    phaseTicks = buf.readVarInt(),
                    newChanceBasisPoints = buf.readVarInt(),
                    showsNewChance = buf.readBoolean(),
                    rarestItem = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                    rarestItemBasisPoints = buf.readVarInt().coerceIn(0, 10_000),
                    rarityBasisPoints = List(RARITY_COUNT) { buf.readVarInt().coerceIn(0, 10_000) },
                    resultSpecies = buf.readUtf(128),
                    resultAspects = readAspects(buf),
                    resultRarity = buf.readVarInt(),
                    resultIsNew = buf.readBoolean(),
                    resultShiny = buf.readBoolean(),
                    resultSpecialAspect = buf.readBoolean(),
                    resultItem = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                    resultItemQuantity = buf.readVarInt(),
                    message = buf.readUtf(32)
                )
            }
        )

        /**
         * The count is checked instead of clamped because exactly n strings follow. A value such
         * as 17 or -1 throws, which fails the whole decode rather than misreading later fields.
         */
        private fun readAspects(buf: RegistryFriendlyByteBuf): List<String> {
            val n = buf.readVarInt()
            if (n !in 0..MAX_ASPECTS) throw IllegalArgumentException("Gacha aspect count out of bounds: $n")
            return List(n) { buf.readUtf(64) }
        }
    }
}
