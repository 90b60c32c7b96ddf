// Stand-in for Minecraft's block mirror.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE;

    /** The rotation that mirroring applies to a block facing this way. */
    public Rotation getRotation(Direction d) { return Rotation.NONE; }
}
