/*
 * NeoForge entry point: the constructor runs common initialization right away and, only in a
 * client environment, hooks client initialization onto the mod bus's client setup event.
 */
package com.talvario.cobblemonminigames.neoforge

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.MiniGamesArcadeClient
import dev.architectury.platform.Platform
import dev.architectury.utils.Env
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.common.Mod
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent

@Mod("cobblemonminigames")
class MiniGamesArcadeNeoForge(modEventBus: IEventBus) {
    init {
        MiniGamesArcade.init()
        // A dedicated server never adds this listener, so client-only initialization never runs
        // there.
        if (Platform.getEnvironment() == Env.CLIENT) {
            modEventBus.addListener(::clientSetup)
        }
    }

    private fun clientSetup(event: FMLClientSetupEvent) {
        MiniGamesArcadeClient.init()
    }
}
