/*
 * A server-to-client payload that carries one item stack as a reward. Its stream codec encodes the
 * stack with the optional item codec. handle moves the work onto the client thread, where the
 * stack becomes a reward card in ArcadeNotificationManager.
 */
package com.talvario.cobblemonminigames.client.ui.notification

import dev.architectury.networking.NetworkManager
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

class ArcadeRewardNotificationPacket(
    val reward: ItemStack,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        // The handler may not run on the client thread, so the add is queued there; the manager's
        // list has no synchronization.
        Minecraft.getInstance().execute {
            ArcadeNotificationManager.addReward(reward)
        }
    }

    companion object {
        /**
         * This id under the cobblemonminigames namespace identifies the payload type when it is
         * sent and received.
         */
        val TYPE: CustomPacketPayload.Type<ArcadeRewardNotificationPacket> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath(
                    "cobblemonminigames",
                    "arcade_reward_notification",
                )
            )

        /**
         * The optional codec also carries empty stacks; addReward then ignores them without
         * showing a card.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ArcadeRewardNotificationPacket> =
            StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC,
                ArcadeRewardNotificationPacket::reward,
                ::ArcadeRewardNotificationPacket,
            )
    }
}
