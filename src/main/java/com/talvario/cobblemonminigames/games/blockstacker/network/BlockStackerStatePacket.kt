/*
 * Carries a full snapshot of a block stacker game to the receiver, including the player's coins,
 * the cost and the prize list. handle passes the whole packet to BlockStackerClient.update. The
 * encoder and decoder handle the fields by position. Coins go as a VarLong, the message as a UTF
 * string, both lists as count-prefixed VarInts, and the rest as single VarInts.
 */
package com.talvario.cobblemonminigames.games.blockstacker.network

import com.talvario.cobblemonminigames.games.blockstacker.BlockStackerClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class BlockStackerStatePacket(
    val coins: Long,
    val cost: Int,
    val prizes: List<Int>,
    val state: Int,
    val currentRow: Int,
    val blocksLeft: Int,
    val currentMask: Int,
    val droppedMask: Int,
    val rowMasks: List<Int>,
    val payout: Int,
    val promptSelection: Int,
	    val tickCounter: Int,
	    val message: String
	) : CustomPacketPayload {
	    companion object {
	        val TYPE: CustomPacketPayload.Type<BlockStackerStatePacket> = CustomPacketPayload.Type(
	            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "block_stacker_state")
	        )

	        /**
	         * The write lambda and the read lambda must list fields in the same order and with the
	         * same types. Adding or moving a field means changing both, or every later value is
	         * read from the wrong bytes.
	         */
	        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, BlockStackerStatePacket> = StreamCodec.of(
	            { buf, pkt ->
	                buf.writeVarLong(pkt.coins)
                buf.writeVarInt(pkt.cost)
                writeList(buf, pkt.prizes)
                buf.writeVarInt(pkt.state)
                buf.writeVarInt(pkt.currentRow)
                buf.writeVarInt(pkt.blocksLeft)
                buf.writeVarInt(pkt.currentMask)
                buf.writeVarInt(pkt.droppedMask)
                writeList(buf, pkt.rowMasks)
                buf.writeVarInt(pkt.payout)
                buf.writeVarInt(pkt.promptSelection)
                buf.writeVarInt(pkt.tickCounter)
                buf.writeUtf(pkt.message)
            },
	            { buf ->
	                BlockStackerStatePacket(
	                    buf.readVarLong(),
                    buf.readVarInt(),
                    readList(buf),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    readList(buf),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readUtf()
                )
	            }
	        )

	        /**
	         * Writes the size first so readList knows how many values follow. An empty list writes
	         * only a zero.
	         */
	        private fun writeList(buf: RegistryFriendlyByteBuf, list: List<Int>) {
	            buf.writeVarInt(list.size)
	            list.forEach { buf.writeVarInt(it) }
	        }

	        /**
	         * Reads the size prefix, then that many VarInts. A zero count gives an empty list.
	         */
	        private fun readList(buf: RegistryFriendlyByteBuf): List<Int> {
	            val count = buf.readVarInt()
	            val out = ArrayList<Int>(count)
	            repeat(count) { out.add(buf.readVarInt()) }
	            return out
	        }
	    }

	    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

	    /**
	     * The context is unused. The packet itself is the data passed on.
	     */
	    fun handle(context: NetworkManager.PacketContext) {
	        BlockStackerClient.update(this)
	    }
	}
