// Stand-in for Minecraft's sound engine: plays nothing, records and prints what was played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    public record Played(ResourceLocation id, float volume, SoundSource source) {}

    public final List<Played> played = new ArrayList<>();
    // Looping sounds stay active until stopped; a one-shot ends as soon as it is played.
    public final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(new Played(sound.getLocation(), sound.getVolume(), sound.getSource()));
        System.out.println("[sound] " + sound.getLocation() + " volume=" + sound.getVolume());
        if (sound.isLooping() && !active.contains(sound)) active.add(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stop(ResourceLocation id, SoundSource source) {
        active.removeIf(s -> s.getLocation().equals(id) && Objects.equals(s.getSource(), source));
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }
}
