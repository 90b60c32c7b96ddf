/*
 * Carries a snapshot of pinball game state across the network as a custom payload. STREAM_CODEC
 * writes the fields in a fixed order and reads them back in that same order, so the two lambdas
 * must change together. On decode the packet is rejected if the sprite count falls outside 0..40
 * or the table index is not a PinballTable entry. handle passes the decoded packet on to
 * PinballClient.update.
 */
package com.talvario.cobblemonminigames.games.pinball

import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class PinballStatePacket(
    val open: Boolean,
    val token: Long,
    val table: Int,
    val coins: Long,
    val cost: Int,
    val state: Int,
    val x: Int,
    val y: Int,
    val left: Int,
    val right: Int,
    val remaining: Int,
    val score: Int,
    val winnings: Int,
    val phase: Int,
    val frame: Int,
    val entering: Boolean,
    val won: Boolean,
    val noCoins: Boolean,
    val hitSerial: Int,
    val sprites: List<PinballSimulation.Sprite>,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<PinballStatePacket> = TYPE

    /**
     * Does no work itself and hands the whole packet to PinballClient.update.
     */
    fun handle(context: NetworkManager.PacketContext) {
        PinballClient.update(this)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<PinballStatePacket> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "pinball_state"),
            )

        /**
         * The writer and reader must list fields in the same order and with the same encodings, or
         * every later field is read at the wrong offset.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, PinballStatePacket> = StreamCodec.of(
            { b, p ->
                b.writeBoolean(p.open); b.writeLong(p.token); b.writeVarInt(p.table); b.writeVarLong(p.coins)
                // These eleven values are written as VarInts, and the reader's IntArray(11)
                // depends on this exact count and order: v[0] is cost and v[10] is frame.
                intArrayOf(p.cost, p.state, p.x, p.y, p.left, p.right, p.remaining, p.score, p.winnings, p.phase, p.frame)
                    .forEach(b::writeVarInt)
                b.writeBoolean(p.entering); b.writeBoolean(p.won); b.writeBoolean(p.noCoins)
                // The sprite count comes before the sprites so the reader knows how many entries
                // follow.
                b.writeVarInt(p.hitSerial); b.writeVarInt(p.sprites.size)
                p.sprites.forEach {
                    b.writeVarInt(it.kind); b.writeVarInt(it.x); b.writeVarInt(it.y)
                    b.writeVarInt(it.frame); b.writeBoolean(it.flip)
                }
            },
            { b ->
                val open = b.readBoolean(); val token = b.readLong(); val table = b.readVarInt(); val coins = b.readVarLong()
                val v = IntArray(11) { b.readVarInt() }
                val entering = b.readBoolean(); val won = b.readBoolean(); val noCoins = b.readBoolean()
                val hit = b.readVarInt(); val count = b.readVarInt()
                // require throws before any sprites are read. For example, a count of 41, or a
                // table of 4 when there are four entries (indices 0..3), fails.
                require(count in 0..40 && table in PinballTable.entries.indices)
                val sprites = List(count) {
                    // Kotlin evaluates the arguments left to right, so kind, x, y, frame and flip
                    // match the writer's order.
                    PinballSimulation.Sprite(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean())
                }
                PinballStatePacket(
                    open, token, table, coins, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8],
                    v[9], v[10], entering, won, noCoins, hit, sprites,
                )
            },
        )
    }
}
