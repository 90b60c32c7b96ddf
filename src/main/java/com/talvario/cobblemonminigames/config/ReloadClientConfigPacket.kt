/*
 * Empty network payload whose arrival tells the client to re-read its client config and report the
 * outcome in chat. The stream codec writes no bytes and decodes into a fresh instance, so the type
 * id is all that travels. handle then reloads ClientConfig and shows a green success or red
 * failure message.
 */
package com.talvario.cobblemonminigames.config

import dev.architectury.networking.NetworkManager
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class ReloadClientConfigPacket : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        val component = try {
            ClientConfig.reload()
            Component.translatable("text.cobblemonminigames.client_config_reloaded_success")
                .withStyle(ChatFormatting.GREEN)
        } catch (e: Throwable) {
            // The failure message takes the exception text as its argument, or an empty string
            // when the exception has none.
            Component.translatable("text.cobblemonminigames.client_config_reloaded_failed", e.message ?: "")
                .withStyle(ChatFormatting.RED)
        }
        // With no local player nothing is shown; false puts the message in chat rather than the
        // action bar.
        Minecraft.getInstance().player?.displayClientMessage(component, false)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<ReloadClientConfigPacket> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "reload_client_config")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ReloadClientConfigPacket> =
            StreamCodec.of(
                { _, _ -> },
                { _ -> ReloadClientConfigPacket() }
            )
    }
}
