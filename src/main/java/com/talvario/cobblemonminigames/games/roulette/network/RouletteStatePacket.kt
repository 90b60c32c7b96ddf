/*
 * Snapshot of a roulette session: coins, the three bet amounts, mode flags, the state and
 * selection, hit squares, wheel and ball geometry, the result and timer values, stuck-ball details
 * and a message line. The handler passes the whole packet to RouletteClient.update. The codec has
 * no field tags or version. Fields are written in a fixed sequence and read back positionally into
 * the constructor, so the writer and reader must list them in the same order and with the same
 * types.
 */
package com.talvario.cobblemonminigames.games.roulette.network

import com.talvario.cobblemonminigames.games.roulette.RouletteClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class RouletteStatePacket(
    val coins: Long,
    val bet: Int,
    val leftBet: Int,
    val rightBet: Int,
    val specialMode: Boolean,
    val serviceDay: Boolean,
    val state: Int,
    val selectionId: Int,
    val hitSquares: List<Int>,
    val ballNum: Int,
    val wheelAngle: Int,
    val ballAngle: Int,
    val ballDistance: Int,
    val targetSlot: Int,
    val winningSquare: Int,
    val wonBet: Boolean,
    val multiplier: Int,
    val score: Int,
    val spinTicks: Int,
    val resultTicks: Int,
    val ballStuck: Boolean,
    val useTaillow: Boolean,
    val stuckSlot: Int,
    val unstickTicks: Int,
    val message: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        RouletteClient.update(this)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<RouletteStatePacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "roulette_state"))
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, RouletteStatePacket> =
            StreamCodec.of(
                { buf, packet ->
                    buf.writeVarLong(packet.coins)
                    buf.writeVarInt(packet.bet)
                    buf.writeVarInt(packet.leftBet)
                    buf.writeVarInt(packet.rightBet)
                    // Booleans are single bytes. Swapping one with a neighbouring VarInt in only
                    // the writer or only the reader would misalign every later field.
                    buf.writeBoolean(packet.specialMode)
                    buf.writeBoolean(packet.serviceDay)
                    buf.writeVarInt(packet.state)
                    buf.writeVarInt(packet.selectionId)
                    // hitSquares is length-prefixed. Six squares encode as 6 followed by six
                    // VarInts, and the reader rebuilds a List of exactly that size, so any length
                    // round-trips, including an empty list.
                    buf.writeVarInt(packet.hitSquares.size)
                    packet.hitSquares.forEach(buf::writeVarInt)
                    buf.writeVarInt(packet.ballNum)
                    buf.writeVarInt(packet.wheelAngle)
                    buf.writeVarInt(packet.ballAngle)
                    buf.writeVarInt(packet.ballDistance)
                    buf.writeVarInt(packet.targetSlot)
                    buf.writeVarInt(packet.winningSquare)
                    buf.writeBoolean(packet.wonBet)
                    buf.writeVarInt(packet.multiplier)
                    buf.writeVarInt(packet.score)
                    buf.writeVarInt(packet.spinTicks)
                    buf.writeVarInt(packet.resultTicks)
                    buf.writeBoolean(packet.ballStuck)
                    buf.writeBoolean(packet.useTaillow)
                    buf.writeVarInt(packet.stuckSlot)
                    buf.writeVarInt(packet.unstickTicks)
                    // writeUtf without a limit applies the buffer's default maximum string length.
                    // A longer message fails encoding.
                    buf.writeUtf(packet.message)
                },
                { buf ->
                    RouletteStatePacket(
                        buf.readVarLong(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readBoolean(),
                        buf.readBoolean(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        List(buf.readVarInt()) { buf.readVarInt() },
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readBoolean(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readBoolean(),
                        buf.readBoolean(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readUtf(),
                    )
                },
            )
    }
}
