/*
 * A client-only holder that opens the home screen with a bitmask of enabled games. It stores that
 * mask so homeScreen can build a matching screen later. Until open is first called, the stored
 * mask is -1.
 */
package com.talvario.cobblemonminigames.home

import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object HomeClient {
  private var lastEnabledGameMask: Int = -1

  fun open(enabledGameMask: Int) {
    lastEnabledGameMask = enabledGameMask
    val minecraft = Minecraft.getInstance()
    // The screen change is deferred to the client thread through execute.
    minecraft.execute {
      minecraft.setScreen(HomeScreen(enabledGameMask))
    }
  }

  fun homeScreen(): HomeScreen = HomeScreen(lastEnabledGameMask)
}
