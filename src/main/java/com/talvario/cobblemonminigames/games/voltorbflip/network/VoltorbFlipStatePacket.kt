/*
 * Carries a full snapshot of a Voltorb Flip game as a custom network payload, and converts it to
 * bytes and back. The codec writes the scalar fields as variable-length numbers, then six integer
 * lists that each start with their length, then the message string. The reader must consume them
 * in exactly that order. On receipt, handle passes the decoded packet to VoltorbFlipClient.update.
 */
package com.talvario.cobblemonminigames.games.voltorbflip.network

import com.talvario.cobblemonminigames.games.voltorbflip.VoltorbFlipClient
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class VoltorbFlipStatePacket(
  val coins: Int,
  val balance: Long,
  val cost: Int,
  val level: Int,
  val phase: Int,
  val cursorX: Int,
  val cursorY: Int,
  val writeValue: Int,
  val winnings: Int,
  val tickCounter: Int,
  val resultTicks: Int,
  val values: List<Int>,
  val notes: List<Int>,
  val rowValues: List<Int>,
  val rowVoltorbs: List<Int>,
  val columnValues: List<Int>,
  val columnVoltorbs: List<Int>,
  val message: String
) : CustomPacketPayload {
  override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

  fun handle(context: NetworkManager.PacketContext) {
    VoltorbFlipClient.update(this)
  }

  companion object {
    val TYPE = CustomPacketPayload.Type<VoltorbFlipStatePacket>(
      ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "voltorb_flip_state")
    )

    /**
     * The encoder and decoder must stay in the same field order as the constructor parameters,
     * because nothing in the stream labels a field. Adding or moving a value on only one side
     * shifts every later read. Only balance is a var-long, so it alone may exceed the Int range.
     */
    val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, VoltorbFlipStatePacket>(
      { buf, packet ->
        buf.writeVarInt(packet.coins)
        buf.writeVarLong(packet.balance)
        buf.writeVarInt(packet.cost)
        buf.writeVarInt(packet.level)
        buf.writeVarInt(packet.phase)
        buf.writeVarInt(packet.cursorX)
        buf.writeVarInt(packet.cursorY)
        buf.writeVarInt(packet.writeValue)
        buf.writeVarInt(packet.winnings)
        buf.writeVarInt(packet.tickCounter)
        buf.writeVarInt(packet.resultTicks)
        writeList(buf, packet.values)
        writeList(buf, packet.notes)
        writeList(buf, packet.rowValues)
        writeList(buf, packet.rowVoltorbs)
        writeList(buf, packet.columnValues)
        writeList(buf, packet.columnVoltorbs)
        buf.writeUtf(packet.message)
      },
      { buf ->
        VoltorbFlipStatePacket(
          buf.readVarInt(),
          buf.readVarLong(),
          buf.readVarInt(),
          buf.readVarInt(),
          buf.readVarInt(),
          buf.readVarInt(),
          buf.readVarInt(),
          buf.readVarInt(),
          buf.readVarInt(),
          buf.readVarInt(),
          buf.readVarInt(),
          readList(buf),
          readList(buf),
          readList(buf),
          readList(buf),
          readList(buf),
          readList(buf),
          buf.readUtf()
        )
      }
    )

    /**
     * Each list is length-prefixed: the list [3, 0, 1] is written as the var-ints 3, 3, 0, 1, and
     * an empty list writes only 0.
     */
    private fun writeList(buf: RegistryFriendlyByteBuf, values: List<Int>) {
      buf.writeVarInt(values.size)
      for (value in values) buf.writeVarInt(value)
    }

    /**
     * Reads the count first and then exactly that many var-ints, so a count of 0 gives an empty
     * list.
     */
    private fun readList(buf: RegistryFriendlyByteBuf): List<Int> {
      val size = buf.readVarInt()
      return List(size) { buf.readVarInt() }
    }
  }
}
