// Stand-in for Minecraft's block entity: type, position, state and level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    /**
     * Fields have no getters here, unlike Minecraft's getType and getBlockPos.
     */
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public void setBlockState(BlockState state) { this.blockState = state; }
    public void setLevel(Level level) { this.level = level; }
}
