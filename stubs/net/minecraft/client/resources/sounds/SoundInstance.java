// Stand-in for Minecraft's playable sound: id, source, volume and looping.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    /**
     * Minecraft also has LINEAR.
     */
    enum Attenuation { NONE }

    ResourceLocation getLocation();

    SoundSource getSource();

    float getVolume();

    boolean isLooping();
}
