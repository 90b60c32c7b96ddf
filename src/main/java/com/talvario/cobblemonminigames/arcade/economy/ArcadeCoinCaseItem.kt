/*
 * Item whose server-side use opens the coin case through CoinCaseController, which activates the
 * session and sends the opening balances.
 */
package com.talvario.cobblemonminigames.arcade.economy

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

class ArcadeCoinCaseItem(properties: Properties) : Item(properties) {
    override fun use(level: Level, player: Player, usedHand: InteractionHand): InteractionResultHolder<ItemStack> {
        val stack = player.getItemInHand(usedHand)
        if (!level.isClientSide && player is ServerPlayer) {
            CoinCaseController.open(player)
        }
        // sidedSuccess marks the use as handled on both sides, so the client swings the hand while
        // only the server acts.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide)
    }

}
