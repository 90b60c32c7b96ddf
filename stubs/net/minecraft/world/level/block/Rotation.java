// Stand-in for Minecraft's block rotation.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_180;

    public Direction rotate(Direction d) {
        if (d.getStepY() != 0) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_180 -> d.getOpposite();
        };
    }
}
