// Stand-in for Minecraft's entity: uuid, level, position and facing.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * The default facing is 180 degrees here, whereas Minecraft's entity starts with a yaw of 0.
 */
public abstract class Entity {
    protected Level level;
    private double x, y, z;
    private float yRot = 180f;

    protected Entity(Level level) { this.level = level; }

    public abstract UUID getUUID();
    public abstract Component getName();
    public Component getDisplayName() { return getName(); }
    public Level level() { return level; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
}
