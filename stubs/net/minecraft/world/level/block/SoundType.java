// Stand-in for Minecraft's block sound set.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType METAL = new SoundType("metal");
    /**
     * Name only; Minecraft's holds sound events.
     */
    private final String name;

    public SoundType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
