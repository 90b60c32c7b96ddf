/*
 * Carries a full snapshot of one player's derby screen from server to client and hands it to
 * DerbyClient.update when it arrives. The encoder writes coins as a varlong, then eight scalar
 * varints, then seven length-prefixed lists, and last the message string. The decoder reads them
 * back in exactly that order, so adding or reordering a field needs the same change on both sides.
 * Each list carries its own size, and the codec does not check that the seven lists have the same
 * length.
 */
package com.talvario.cobblemonminigames.games.derby.network

import com.talvario.cobblemonminigames.games.derby.DerbyClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class DerbyStatePacket(
    val coins: Long,
    val phase: Int,
    val menuPosition: Int,
    val selectedRacer: Int,
    val bet: Int,
    val potentialWin: Int,
    val lastWin: Int,
    val countdownTicks: Int,
    val tickCounter: Int,
    val species: List<Int>,
    val shiny: List<Boolean>,
    val conditions: List<Int>,
    val payoutIds: List<Int>,
    val racerX: List<Int>,
    val names: List<String>,
    val placements: List<Int>,
    val message: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<DerbyStatePacket> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "derby_state")
            )

        /**
         * Writes a varint count followed by one varint per element, so [3, 300] becomes 2, then 3
         * (one byte), then 300 (two bytes), and an empty list is a single 0 byte.
         */
        private fun writeIntList(buf: RegistryFriendlyByteBuf, list: List<Int>) {
            buf.writeVarInt(list.size)
            for (value in list) {
                buf.writeVarInt(value)
            }
        }

        private fun readIntList(buf: RegistryFriendlyByteBuf): List<Int> {
            val size = buf.readVarInt()
            // The count read here sizes the ArrayList up front. A negative count from a malformed
            // buffer makes the ArrayList constructor throw IllegalArgumentException.
            val list = ArrayList<Int>(size)
            repeat(size) {
                list.add(buf.readVarInt())
            }
            return list
        }

        /**
         * Uses the same layout as writeIntList, but each element is one boolean byte, so [true,
         * false] encodes as count 2 followed by two bytes.
         */
        private fun writeBoolList(buf: RegistryFriendlyByteBuf, list: List<Boolean>) {
            buf.writeVarInt(list.size)
            for (value in list) {
                buf.writeBoolean(value)
            }
        }

        private fun readBoolList(buf: RegistryFriendlyByteBuf): List<Boolean> {
            val size = buf.readVarInt()
            val list = ArrayList<Boolean>(size)
            repeat(size) {
                list.add(buf.readBoolean())
            }
            return list
        }

        /**
         * writeUtf prefixes each string with its own UTF-8 byte length, so the list is a count
         * followed by length-prefixed strings. A string over the default length limit fails on
         * encode or decode.
         */
        private fun writeStringList(buf: RegistryFriendlyByteBuf, list: List<String>) {
            buf.writeVarInt(list.size)
            for (value in list) {
                buf.writeUtf(value)
            }
        }

        private fun readStringList(buf: RegistryFriendlyByteBuf): List<String> {
            val size = buf.readVarInt()
            val list = ArrayList<String>(size)
            repeat(size) {
                list.add(buf.readUtf())
            }
            return list
        }

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, DerbyStatePacket> =
            StreamCodec.of(
                { buf, pkt ->
                    buf.writeVarLong(pkt.coins)
                    buf.writeVarInt(pkt.phase)
                    buf.writeVarInt(pkt.menuPosition)
                    buf.writeVarInt(pkt.selectedRacer)
                    buf.writeVarInt(pkt.bet)
                    buf.writeVarInt(pkt.potentialWin)
                    buf.writeVarInt(pkt.lastWin)
                    buf.writeVarInt(pkt.countdownTicks)
                    buf.writeVarInt(pkt.tickCounter)
                    // The lists follow the nine scalars, in the same order the decoder reads them.
                    writeIntList(buf, pkt.species)
                    writeBoolList(buf, pkt.shiny)
                    writeIntList(buf, pkt.conditions)
                    writeIntList(buf, pkt.payoutIds)
                    writeIntList(buf, pkt.racerX)
                    writeStringList(buf, pkt.names)
                    writeIntList(buf, pkt.placements)
                    buf.writeUtf(pkt.message)
                },
                { buf ->
                    val coins = buf.readVarLong()
                    val phase = buf.readVarInt()
                    val menuPosition = buf.readVarInt()
                    val selectedRacer = buf.readVarInt()
                    val bet = buf.readVarInt()
                    val potentialWin = buf.readVarInt()
                    val lastWin = buf.readVarInt()
                    val countdownTicks = buf.readVarInt()
                    val tickCounter = buf.readVarInt()
                    val species = readIntList(buf)
                    val shiny = readBoolList(buf)
                    val conditions = readIntList(buf)
                    val payoutIds = readIntList(buf)
                    val racerX = readIntList(buf)
                    val names = readStringList(buf)
                    val placements = readIntList(buf)
                    val message = buf.readUtf()
                    // The constructor takes these values by position, so the argument order must
                    // follow the property order as well as the wire order.
                    DerbyStatePacket(
                        coins,
                        phase,
                        menuPosition,
                        selectedRacer,
                        bet,
                        potentialWin,
                        lastWin,
                        countdownTicks,
                        tickCounter,
                        species,
                        shiny,
                        conditions,
                        payoutIds,
                        racerX,
                        names,
                        placements,
                        message
                    )
                }
            )
    }

    /**
     * The context is not consulted, and every decoded snapshot goes straight to DerbyClient.update
     * without any check.
     */
    fun handle(context: NetworkManager.PacketContext) {
        DerbyClient.update(this)
    }
}
