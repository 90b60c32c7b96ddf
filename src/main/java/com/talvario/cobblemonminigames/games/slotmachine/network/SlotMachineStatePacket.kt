/*
 * Carries one snapshot of a slot machine's state, including coins, bet, reel contents and
 * positions, Reel Time progress and a message line, from server to client. The companion's
 * STREAM_CODEC turns the snapshot into bytes and back. It writes fields in a fixed order and
 * prefixes each list with its length. When a packet arrives, handle passes the whole packet to
 * SlotMachineClient.update.
 */
package com.talvario.cobblemonminigames.games.slotmachine.network

import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

/**
 * The constructor's parameter order must stay the same as the positional arguments in the decoder
 * below, because the decoder fills fields purely by position.
 */
class SlotMachineStatePacket(
    val coins: Long,
    val cost: Int,
    val bet: Int,
    val score: Int,
    val spinning: Boolean,
    val infoOpen: Boolean,
    val stoppedMask: Int,
    val lineMask: Int,
    val pikaPowerBolts: Int,
    val reelTimeActive: Boolean,
    val reelTimeDraw: Int,
    val reelTimeSpinsLeft: Int,
    val reelTimeSceneTicks: Int,
    val reelSpeedPixels: Int,
    val spinElapsedTicks: Int,
    val reels: List<Int>,
    val reelPositions: List<Int>,
    val reelExtraTurns: List<Int>,
    val message: String
) : CustomPacketPayload {
    /**
     * Returns the shared TYPE from the companion, so every instance reports the same payload id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /**
     * The context is not read, and the decoded packet is handed over unchanged.
     */
    fun handle(context: NetworkManager.PacketContext) {
        SlotMachineClient.update(this)
    }

    companion object {
        /**
         * The namespace and path form the channel id, and sender and receiver must register under
         * the same one.
         */
        val TYPE = CustomPacketPayload.Type<SlotMachineStatePacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "slot_machine_state")
        )
        /**
         * The encoder and decoder must keep the same field order and the same methods (VarInt,
         * VarLong, Boolean, Utf). Any mismatch shifts every later field when it is read.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, SlotMachineStatePacket> = StreamCodec.of(
            { buf, packet ->
                buf.writeVarLong(packet.coins)
                buf.writeVarInt(packet.cost)
                buf.writeVarInt(packet.bet)
                buf.writeVarInt(packet.score)
                buf.writeBoolean(packet.spinning)
                buf.writeBoolean(packet.infoOpen)
                buf.writeVarInt(packet.stoppedMask)
                buf.writeVarInt(packet.lineMask)
                buf.writeVarInt(packet.pikaPowerBolts)
                buf.writeBoolean(packet.reelTimeActive)
                buf.writeVarInt(packet.reelTimeDraw)
                buf.writeVarInt(packet.reelTimeSpinsLeft)
                buf.writeVarInt(packet.reelTimeSceneTicks)
                buf.writeVarInt(packet.reelSpeedPixels)
                buf.writeVarInt(packet.spinElapsedTicks)
                // Each list is written as its size and then its elements, so reels [3, 1, 4]
                // become 3, 3, 1, 4.
                buf.writeVarInt(packet.reels.size)
                packet.reels.forEach { buf.writeVarInt(it) }
                buf.writeVarInt(packet.reelPositions.size)
                packet.reelPositions.forEach { buf.writeVarInt(it) }
                buf.writeVarInt(packet.reelExtraTurns.size)
                packet.reelExtraTurns.forEach { buf.writeVarInt(it) }
                // The string goes last, and the decoder reads it back with readUtf at the same
                // point.
                buf.writeUtf(packet.message)
            },
            { buf ->
                SlotMachineStatePacket(
                    buf.readVarLong(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt().let { count -> List(count) { buf.readVarInt() } },
                    buf.readVarInt().let { count -> List(count) { buf.readVarInt() } },
                    buf.readVarInt().let { count -> List(count) { buf.readVarInt() } },
                    buf.readUtf()
                )
            }
        )
    }
}
