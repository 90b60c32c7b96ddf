/*
 * Snapshot of a snake game that is sent as one payload and handed to SnakeClient.update when it
 * arrives. STREAM_CODEC writes each field in declaration order: coins as a VarLong, other numbers
 * as VarInts, booleans as single bytes, the four lists with a length prefix, and message as a UTF
 * string. The reader consumes the fields in the same order and rebuilds the packet through the
 * constructor.
 */
package com.talvario.cobblemonminigames.games.snake.network

import com.talvario.cobblemonminigames.games.snake.SnakeClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class SnakeStatePacket(
    val coins: Long,
    val cost: Int,
    val score: Int,
    val payout: Int,
    val running: Boolean,
    val gameOver: Boolean,
    val direction: Int,
    val pendingDirection: Int,
    val moveProgress: Int,
    val berryX: Int,
    val berryY: Int,
    val berryVariant: Int,
    val snakeX: List<Int>,
    val snakeY: List<Int>,
    val segmentDirections: List<Int>,
    val bodyVariants: List<Int>,
    val tickCounter: Int,
    val message: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /**
     * Runs on receipt and passes the whole packet to SnakeClient.update, and the context is not
     * used.
     */
    fun handle(context: NetworkManager.PacketContext) {
        SnakeClient.update(this)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<SnakeStatePacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "snake_state"))

        /**
         * Writes the count first and then each element, so snakeX = [4, 4, 4] goes out as the
         * VarInts 3, 4, 4, 4.
         */
        private fun writeList(buf: RegistryFriendlyByteBuf, values: List<Int>) {
            buf.writeVarInt(values.size)
            values.forEach { buf.writeVarInt(it) }
        }

        /**
         * Reads a count and then that many VarInts, using the count to presize the ArrayList. A
         * count that does not match the elements written shifts every later field.
         */
        private fun readList(buf: RegistryFriendlyByteBuf): MutableList<Int> {
            val size = buf.readVarInt()
            val values = ArrayList<Int>(size)
            repeat(size) {
                values.add(buf.readVarInt())
            }
            return values
        }

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, SnakeStatePacket> =
            StreamCodec.of(
                { buf, packet ->
                    buf.writeVarLong(packet.coins)
                    buf.writeVarInt(packet.cost)
                    buf.writeVarInt(packet.score)
                    buf.writeVarInt(packet.payout)
                    buf.writeBoolean(packet.running)
                    buf.writeBoolean(packet.gameOver)
                    buf.writeVarInt(packet.direction)
                    buf.writeVarInt(packet.pendingDirection)
                    buf.writeVarInt(packet.moveProgress)
                    buf.writeVarInt(packet.berryX)
                    buf.writeVarInt(packet.berryY)
                    buf.writeVarInt(packet.berryVariant)
                    // The four lists are written separately, each with its own count, and nothing
                    // here checks that they have equal length.
                    writeList(buf, packet.snakeX)
                    writeList(buf, packet.snakeY)
                    writeList(buf, packet.segmentDirections)
                    writeList(buf, packet.bodyVariants)
                    buf.writeVarInt(packet.tickCounter)
                    // writeUtf without an explicit limit uses the buffer's default maximum string
                    // length.
                    buf.writeUtf(packet.message)
                },
                { buf ->
                    val coins = buf.readVarLong()
                    val cost = buf.readVarInt()
                    val score = buf.readVarInt()
                    val payout = buf.readVarInt()
                    val running = buf.readBoolean()
                    val gameOver = buf.readBoolean()
                    val direction = buf.readVarInt()
                    val pendingDirection = buf.readVarInt()
                    val moveProgress = buf.readVarInt()
                    val berryX = buf.readVarInt()
                    val berryY = buf.readVarInt()
                    val berryVariant = buf.readVarInt()
                    val snakeX = readList(buf)
                    val snakeY = readList(buf)
                    val segmentDirections = readList(buf)
                    val bodyVariants = readList(buf)
                    val tickCounter = buf.readVarInt()
                    val message = buf.readUtf()

                    // Arguments follow the constructor's parameter order, which is also the wire
                    // order.
                    SnakeStatePacket(
                        coins,
                        cost,
                        score,
                        payout,
                        running,
                        gameOver,
                        direction,
                        pendingDirection,
                        moveProgress,
                        berryX,
                        berryY,
                        berryVariant,
                        snakeX,
                        snakeY,
                        segmentDirections,
                        bodyVariants,
                        tickCounter,
                        message
                    )
                }
            )
    }
}
