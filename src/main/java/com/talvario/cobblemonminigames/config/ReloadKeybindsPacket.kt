/*
 * Empty network payload that signals the client to run KeybindsConfig.reload and tell the player
 * how it went. Encoding writes nothing and decoding simply builds a new instance, so only the
 * reload_keybinds type id identifies it. handle wraps the reload in a try, picking a green success
 * or red failure translation.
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

class ReloadKeybindsPacket : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        val component = try {
            KeybindsConfig.reload()
            Component.translatable("text.cobblemonminigames.keybinds_reloaded_success")
                .withStyle(ChatFormatting.GREEN)
        } catch (e: Throwable) {
            // A thrown error is caught here, and its message, or an empty string if it has none,
            // fills the failure text.
            Component.translatable("text.cobblemonminigames.keybinds_reloaded_failed", e.message ?: "")
                .withStyle(ChatFormatting.RED)
        }
        // Shown in chat, not the action bar, and skipped entirely when no player exists yet.
        Minecraft.getInstance().player?.displayClientMessage(component, false)
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<ReloadKeybindsPacket> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "reload_keybinds")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ReloadKeybindsPacket> =
            StreamCodec.of(
                { _, _ -> },
                { _ -> ReloadKeybindsPacket() }
            )
    }
}
