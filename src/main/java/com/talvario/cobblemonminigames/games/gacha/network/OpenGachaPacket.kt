/*
 * Tells the client which gacha machine to open, sent as a single ordinal index. The codec writes
 * and reads only that varint, and handle turns it back into a GachaMachine before calling
 * GachaClient.open.
 */
package com.talvario.cobblemonminigames.games.gacha.network

import com.talvario.cobblemonminigames.games.gacha.GachaClient
import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

/** Server -> client: open the gacha for the chosen [machine]. */
class OpenGachaPacket(val machine: Int) : CustomPacketPayload {

    /**
     * This returns the shared TYPE, so the type given at registration and the one used for
     * dispatch match.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /** Client-side: resolve the index to its [GachaMachine], falling back to BASIC, and open it. */
    fun handle(context: NetworkManager.PacketContext) {
        // An index of -1, or any index past the last entry, opens BASIC instead of throwing.
        GachaClient.open(GachaMachine.entries.getOrElse(machine) { GachaMachine.BASIC })
    }

    companion object {
        /**
         * This id must match on both sides for routing.
         */
        val TYPE: CustomPacketPayload.Type<OpenGachaPacket> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "open_gacha"))

        /**
         * No range check happens at decode; out-of-range indexes are handled in handle.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, OpenGachaPacket> = StreamCodec.of(
            { buf, p -> buf.writeVarInt(p.machine) },
            { buf -> OpenGachaPacket(buf.readVarInt()) }
        )
    }
}
