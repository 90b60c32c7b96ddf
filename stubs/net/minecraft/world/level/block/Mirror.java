// Stand-in for Minecraft's block mirror.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that mirroring applies to a block facing this way. */
    public Rotation getRotation(Direction d) {
        boolean flips = (this == FRONT_BACK && d.getStepX() != 0) || (this == LEFT_RIGHT && d.getStepZ() != 0);
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
