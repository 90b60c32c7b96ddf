// Stand-in for Minecraft's level: block states and block entities by position, the clock, and what broken blocks drop.
package net.minecraft.world.level;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import org.yaml.snakeyaml.Yaml;

public abstract class Level implements BlockGetter {
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;
    /** Every stack broken blocks dropped here, in order (printed, and read by tests). */
    public final List<ItemStack> drops = new ArrayList<>();

    protected Level(boolean isClientSide) { this.isClientSide = isClientSide; }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    /**
     * The height limits are fixed to the overworld default, while Minecraft takes them from the
     * dimension.
     */
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < -64 || pos.getY() >= 320; }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Stores the state, runs the old block's onRemove, then keeps or creates the block entity. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour, shape or client updates happen.
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        old.onRemove(this, pos, state, false);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && !state.is(old.getBlock())) { blockEntities.remove(pos); existing = null; }
        if (getBlockState(pos) != state) return true;
        if (existing != null) existing.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) { created.setLevel(this); blockEntities.put(pos, created); }
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // Drops only go into the drops list, with no item entities spawned.
        if (dropBlock) dropLoot(state);
        // The cell is always turned to air here, where Minecraft leaves the block's fluid in its
        // place, and no break particles or sound are played.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Drops what data/<namespace>/loot_table/blocks/<block>.json gives: each pool's item entries whose conditions hold, rolls times. */
    @SuppressWarnings("unchecked")
    private void dropLoot(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        try (InputStream in = Level.class.getClassLoader().getResourceAsStream("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json")) {
            if (in == null) return;
            Map<String, Object> table = new Yaml().load(in);
            for (Map<String, Object> pool : (List<Map<String, Object>>) table.get("pools"))
                for (int roll = 0; roll < ((Number) pool.get("rolls")).intValue(); roll++)
                    for (Map<String, Object> entry : (List<Map<String, Object>>) pool.get("entries")) {
                        if (!holds(state, (List<Map<String, Object>>) entry.getOrDefault("conditions", List.of()))) continue;
                        // Each entry yields exactly one item: the entry type, weights and loot
                        // functions such as set_count are not applied.
                        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse((String) entry.get("name"))));
                        System.out.println("[drop] " + stack.getCount() + " " + stack.getItem());
                        drops.add(stack);
                    }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The block_state_property conditions: the block and each named property's value. */
    private static boolean holds(BlockState state, List<Map<String, Object>> conditions) {
        // Every condition is read as block_state_property here, so the other loot condition types
        // are not supported.
        for (Map<String, Object> condition : conditions) {
            if (state.getBlock() != BuiltInRegistries.BLOCK.get(ResourceLocation.parse((String) condition.get("block")))) return false;
            for (Map.Entry<?, ?> wanted : ((Map<?, ?>) condition.get("properties")).entrySet())
                if (state.getValues().entrySet().stream().noneMatch(v -> v.getKey().getName().equals(wanted.getKey()) && String.valueOf(v.getValue()).equals(wanted.getValue()))) return false;
        }
        return true;
    }

}
