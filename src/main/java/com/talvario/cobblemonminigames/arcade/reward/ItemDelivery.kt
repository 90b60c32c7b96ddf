/*
 * Gives a player a quantity of one item, split into stacks no larger than the item's default
 * maximum, and drops any stack the inventory rejects.
 */
package com.talvario.cobblemonminigames.arcade.reward

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

object ItemDelivery {
    fun give(player: ServerPlayer, item: Item, quantity: Int) {
        // The floor of 1 keeps the loop progressing.
        val maxStackSize = item.defaultMaxStackSize.coerceAtLeast(1)
        // A quantity of zero or less skips the loop.
        var remaining = quantity
        while (remaining > 0) {
            // For example, 100 with a maximum of 64 gives stacks of 64 and then 36.
            val stackAmount = remaining.coerceAtMost(maxStackSize)
            val stack = ItemStack(item, stackAmount)
            if (!player.inventory.add(stack)) {
                player.drop(stack, false)
            }
            remaining -= stackAmount
        }
        player.inventory.setChanged()
    }
}
