package com.talvario.cobblemonminigames.client.ui.core

import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import net.minecraft.sounds.SoundEvents

/** Adaptador del sonido de click oficial de Minecraft para los componentes reutilizables. */
object MinecraftUiSoundPlayer : UiSoundPlayer {
    override fun playButtonClick() {
        // Goes through playUi, so the click uses the shared UI volume and the client config
        // multiplier.
        ArcadeSoundClient.playUi(SoundEvents.UI_BUTTON_CLICK.value())
    }
}
