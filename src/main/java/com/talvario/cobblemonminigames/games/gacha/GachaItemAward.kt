/*
 * Turns a pool item entry into a prepared award and later gives it to the player. prepare only
 * snapshots item, quantity and rarity; deliver hands them to ItemDelivery, then posts a chat line
 * with the rarity-colored name.
 */
package com.talvario.cobblemonminigames.games.gacha

import com.talvario.cobblemonminigames.arcade.reward.ItemDelivery
import com.talvario.cobblemonminigames.games.gacha.pool.GachaItemEntry
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

object GachaItemAward {
    fun prepare(entry: GachaItemEntry): PreparedGachaItemAward {
        return PreparedGachaItemAward(entry.item, entry.quantity, entry.rarity)
    }

    fun deliver(player: ServerPlayer, award: PreparedGachaItemAward) {
        ItemDelivery.give(player, award.item, award.quantity)
        player.displayClientMessage(Component.translatable("text.cobblemonminigames.gacha.item_obtained", displayName(ItemStack(award.item), award.quantity).withStyle(award.rarity.chatColor)), false)
    }

    /**
     * Appends to a copy of the hover name, so " x3" for quantity 3 leaves the stack's own name
     * untouched; quantity 1 adds nothing.
     */
    fun displayName(stack: ItemStack, quantity: Int): MutableComponent = stack.hoverName.copy().also { if (quantity > 1) it.append(" x$quantity") }
}
