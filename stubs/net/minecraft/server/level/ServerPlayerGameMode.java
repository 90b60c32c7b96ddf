// Stand-in for Minecraft's server-side player interactions: use item, use item on block, break block.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /**
     * This stub makes no spectator, cooldown or game-mode checks before using the item, unlike
     * Minecraft.
     */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        ItemStack after = result.getObject();
        if (after != stack || after.getCount() != count) player.setItemInHand(hand, after.isEmpty() ? ItemStack.EMPTY : after);
        return result.getResult();
    }

    /** The block's useItemOn, then its useWithoutItem for the main hand, then the item's useOn (placing block items). */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Sneaking never skips the block's own handlers here, and spectators get no special case,
        // unlike Minecraft.
        BlockState state = level.getBlockState(hit.getBlockPos());
        ItemInteractionResult itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
        if (itemResult.consumesAction()) return itemResult.result();
        if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            InteractionResult result = state.useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (stack.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return result;
    }

    /** The block's playerWillDestroy, then its removal, dropping its loot unless the player is in creative. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        // Here drops depend only on creative mode. Minecraft also needs the correct tool where the
        // block requires one, and checks game-mode restrictions.
        return level.destroyBlock(pos, !player.isCreative());
    }
}
