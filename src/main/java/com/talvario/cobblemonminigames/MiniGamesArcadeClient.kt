package com.talvario.cobblemonminigames

import com.talvario.cobblemonminigames.client.dev.ScreenCaptureRoutine
import com.talvario.cobblemonminigames.config.ClientConfig
import com.talvario.cobblemonminigames.config.KeybindsConfig
import com.talvario.cobblemonminigames.registry.ModBlocks

import dev.architectury.registry.client.rendering.RenderTypeRegistry

import net.minecraft.client.renderer.RenderType
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object MiniGamesArcadeClient {
  fun init() {
    // Keybinds and client settings load before the rendering setup and the screen capture routine
    // start.
    KeybindsConfig.loadConfig()
    ClientConfig.loadConfig()
    // Arcade machines, dedicated machines and pinball machines all render with the cutout layer so
    // the transparent pixels in their textures stay see-through.
    RenderTypeRegistry.register(
      RenderType.cutout(),
      *ModBlocks.registeredArcadeMachines(),
    )
    RenderTypeRegistry.register(
      RenderType.cutout(),
      *ModBlocks.dedicatedMachines.values.map { it.get() }.toTypedArray(),
    )
    RenderTypeRegistry.register(
      RenderType.cutout(),
      *ModBlocks.pinballMachines.values.map { it.get() }.toTypedArray(),
    )

    // Called last, after the config and render layers are set up.
    ScreenCaptureRoutine.init()
  }
}
