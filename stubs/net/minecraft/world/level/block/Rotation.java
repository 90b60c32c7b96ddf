// Stand-in for Minecraft's block rotation.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE;

    public Direction rotate(Direction d) { return d; }
}
