// Stand-in for Minecraft's world border (the default, huge one).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double MAX_SIZE = 2.9999984E7;

    public boolean isWithinBounds(BlockPos pos) { return Math.abs(pos.getX() + 0.5) < MAX_SIZE && Math.abs(pos.getZ() + 0.5) < MAX_SIZE; }
}
