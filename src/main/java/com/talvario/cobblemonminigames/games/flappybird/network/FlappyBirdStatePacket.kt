/*
 * Carries a full snapshot of the game from server to client: coins, cost, score values, state
 * code, bird, scroll, obstacle, timer, trail and damage values, and the display message. The codec
 * writes coins as a VarLong, the seventeen integers as VarInts and the message as a UTF string. It
 * reads them back in that order into the positional constructor, and handle() hands the decoded
 * packet to FlappyBirdClient.update.
 */
package com.talvario.cobblemonminigames.games.flappybird.network

import com.talvario.cobblemonminigames.games.flappybird.FlappyBirdClient

import dev.architectury.networking.NetworkManager

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

// S2C Packet: current game state for the client
class FlappyBirdStatePacket(
    val coins: Long,
    val cost: Int,
    val score: Int,
    val payout: Int,
    val hiScore: Int,
    val state: Int,
    val posY: Int,
    val speedY: Int,
    val scrollFg: Int,
    val scrollBg: Int,
    val obstacle1: Int,
    val obstacle2: Int,
    val timer: Int,
    val timerDelay: Int,
    val tickCounter: Int,
    val trailY: Int,
    val damageY: Int,
    val damageRotation: Int,
    val message: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<FlappyBirdStatePacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "flappybird_state")
        )

        /**
         * Encoder and decoder must list fields in exactly the same order, because the decoder
         * passes values to the constructor by position. If one field is added on only one side, or
         * moved, every later value lands in the wrong property or the read runs past the data.
         */
        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, FlappyBirdStatePacket>(
            { buf: RegistryFriendlyByteBuf, packet ->
                buf.writeVarLong(packet.coins)
                // VarInt uses fewer bytes for small non-negative numbers, while any negative value
                // always takes five bytes.
                buf.writeVarInt(packet.cost)
                buf.writeVarInt(packet.score)
                buf.writeVarInt(packet.payout)
                buf.writeVarInt(packet.hiScore)
                buf.writeVarInt(packet.state)
                buf.writeVarInt(packet.posY)
                buf.writeVarInt(packet.speedY)
                buf.writeVarInt(packet.scrollFg)
                buf.writeVarInt(packet.scrollBg)
                buf.writeVarInt(packet.obstacle1)
                buf.writeVarInt(packet.obstacle2)
                buf.writeVarInt(packet.timer)
                buf.writeVarInt(packet.timerDelay)
                buf.writeVarInt(packet.tickCounter)
                buf.writeVarInt(packet.trailY)
                buf.writeVarInt(packet.damageY)
                buf.writeVarInt(packet.damageRotation)
                // Written last, so the decoder reads the string only after all numeric fields.
                buf.writeUtf(packet.message)
            },
            { buf: RegistryFriendlyByteBuf ->
                FlappyBirdStatePacket(
                    buf.readVarLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readUtf()
                )
            }
        )
    }

    /**
     * The context is not used. The packet goes to the client side as is.
     */
    fun handle(context: NetworkManager.PacketContext) {
        // Send to client handler
        FlappyBirdClient.update(this)
    }
}
