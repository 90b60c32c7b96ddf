/*
 * Keeps a player's arcade coin balance in two forms: loose coin items in the main inventory and
 * offhand, and a count stored in the custom data of coin case items. Spending and granting walk
 * the same slot order, main items then offhand, and fill or drain cases before touching loose
 * coins. Deposit and withdraw move coins between the two forms, each capped by what the receiving
 * side can hold. Every method that changes stacks ends by marking the inventory changed.
 */
package com.talvario.cobblemonminigames.arcade.economy

import com.talvario.cobblemonminigames.registry.ModItems
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import kotlin.math.min
import kotlin.math.roundToInt

object CoinEconomy {
    /**
     * Upper bound for a single case's stored count, for a payout and for the reported free
     * loose-coin capacity.
     */
    const val MAX_COINS = 999_999_999
    private const val COIN_CASE_KEY = "ArcadeCoins"

    fun scorePayout(points: Int, multiplier: Double): Int {
        // Non-positive points, a non-positive multiplier, NaN and infinity all pay nothing.
        if (points <= 0 || multiplier <= 0.0 || !multiplier.isFinite()) return 0
        // The product is capped before rounding so the Int conversion cannot overflow; for example
        // 150 points at 1.5 pay 225.
        return (points.toDouble() * multiplier).coerceAtMost(MAX_COINS.toDouble()).roundToInt()
    }

    fun countArcadeCoins(player: ServerPlayer): Long = totalArcadeCoins(player)

    fun countPhysicalArcadeCoins(player: ServerPlayer): Long = totalPhysicalArcadeCoins(player)

    fun countStoredArcadeCoins(player: ServerPlayer): Long = totalStoredArcadeCoins(player)

    fun consumeArcadeCoins(player: ServerPlayer, amount: Int): Boolean {
        return consumeArcadeCoins(player, amount.toLong())
    }

    fun consumeArcadeCoins(player: ServerPlayer, amount: Long): Boolean {
        // A zero or negative cost counts as paid and changes nothing.
        if (amount <= 0L) return true
        // Checking the combined balance first means the loops below only start when the full
        // amount can be covered.
        if (countArcadeCoins(player) < amount) return false

        // Coin cases are drained first, then loose coins.
        var remaining = amount
        for (stack in coinCaseStacks(player)) {
            if (remaining <= 0L) break
            if (!stack.isCoinCase()) continue

            val stored = countStoredCoins(stack)
            // Stored is at most MAX_COINS, so the smaller value always fits in an Int.
            val taken = min(stored.toLong(), remaining).toInt()
            stack.setStoredCoins(stored - taken)
            remaining -= taken.toLong()
        }

        val coin = ModItems.ARCADE_COIN.get()
        if (remaining > 0L) {
            for (stack in physicalCoinStacks(player)) {
                if (remaining <= 0L) break
                // Loose coins are matched by item alone, so coin stacks with extra components are
                // spent too.
                if (stack.item != coin || stack.isEmpty) continue

                val taken = min(stack.count.toLong(), remaining).toInt()
                stack.shrink(taken)
                remaining -= taken.toLong()
            }
        }

        player.inventory.setChanged()
        return remaining == 0L
    }

    fun giveArcadeCoins(player: ServerPlayer, amount: Int) {
        giveArcadeCoins(player, amount.toLong())
    }

    fun giveArcadeCoins(player: ServerPlayer, amount: Long) {
        if (amount <= 0L) return

        var remaining = amount
        // Each case is topped up to MAX_COINS; for example a case holding 999_999_000 takes 999 of
        // a 1_500 grant and the other 501 go out as loose coins.
        for (coinCase in coinCaseStacks(player)) {
            if (remaining <= 0L) break
            if (!coinCase.isCoinCase()) continue

            remaining -= coinCase.addStoredCoins(remaining)
        }
        givePhysicalArcadeCoins(player, remaining)
        player.inventory.setChanged()
    }

    fun tryGiveArcadeCoins(player: ServerPlayer, amount: Long): CoinGrantResult {
        if (amount <= 0L) return CoinGrantResult.SUCCESS
        // Both this check and the capacity sum walk the live slots, so the grant below sees the
        // same stacks.
        val hasCoinCase = coinCaseStacks(player).any { it.isCoinCase() }
        val caseCapacity = coinCaseStacks(player)
            .filter { it.isCoinCase() }
            .sumOf { MAX_COINS - countStoredCoins(it).toLong() }
        // Loose capacity counts only the main inventory, not the offhand.
        val capacity = caseCapacity + freePhysicalCoinCapacity(player)
        if (capacity < amount) {
            // Nothing is granted on refusal; a player with no case at all is told to get one, e.g.
            // no case, room for 40 loose coins and a grant of 100.
            return if (hasCoinCase) {
                CoinGrantResult.NEEDS_COIN_CASE_OR_INVENTORY_SPACE
            } else {
                CoinGrantResult.NEEDS_COIN_CASE
            }
        }

        giveArcadeCoins(player, amount)
        return CoinGrantResult.SUCCESS
    }

    fun depositCoins(player: ServerPlayer, requestedAmount: Int): Int {
        // The request is capped by the loose coins held; for example a request of 500 with 300
        // loose coins becomes 300.
        val amount = min(requestedAmount.toLong(), countPhysicalArcadeCoins(player)).toInt()
        if (amount <= 0) return 0

        var remainingToStore = amount
        for (coinCase in coinCaseStacks(player)) {
            if (remainingToStore <= 0) break
            if (!coinCase.isCoinCase()) continue
            remainingToStore -= coinCase.addStoredCoins(remainingToStore.toLong()).toInt()
        }

        // Only what the cases accepted is removed from loose stacks, so with 300 offered and 200
        // of case room, 100 loose coins stay put.
        val accepted = amount - remainingToStore
        if (accepted <= 0) return 0

        val coin = ModItems.ARCADE_COIN.get()
        var remaining = accepted
        for (stack in physicalCoinStacks(player)) {
            if (remaining <= 0) break
            if (stack.item != coin || stack.isEmpty) continue

            val taken = min(stack.count, remaining)
            stack.shrink(taken)
            remaining -= taken
        }

        player.inventory.setChanged()
        // Reports how many loose coins were actually removed.
        return accepted - remaining
    }

    fun withdrawCoins(player: ServerPlayer, requestedAmount: Int): Int {
        // Capped by both the stored total and the free loose-coin room; a request of 1_000 with
        // 5_000 stored and room for 320 withdraws 320.
        val amount = min(requestedAmount.toLong(), countStoredArcadeCoins(player)).toInt().coerceAtMost(freePhysicalCoinCapacity(player))
        if (amount <= 0) return 0

        var remaining = amount
        for (coinCase in coinCaseStacks(player)) {
            if (remaining <= 0) break
            if (!coinCase.isCoinCase()) continue

            val stored = countStoredCoins(coinCase)
            val taken = min(stored, remaining)
            coinCase.setStoredCoins(stored - taken)
            remaining -= taken
        }

        val withdrawn = amount - remaining
        // Coins are handed out only after the cases have been reduced by the same count.
        givePhysicalArcadeCoins(player, withdrawn.toLong())
        player.inventory.setChanged()
        return withdrawn
    }

    fun countStoredCoins(stack: ItemStack): Int {
        if (!stack.isCoinCase()) return 0
        val data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
        // A missing key reads as 0, and any stored value is clamped into 0..MAX_COINS.
        return data.copyTag().getInt(COIN_CASE_KEY).coerceIn(0, MAX_COINS)
    }

    private fun ItemStack.setStoredCoins(amount: Int) {
        if (!isCoinCase()) return
        // The tag is copied and written back as new custom data, keeping any other keys it holds.
        val data = getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
        val tag: CompoundTag = data.copyTag()
        tag.putInt(COIN_CASE_KEY, amount.coerceIn(0, MAX_COINS))
        set(DataComponents.CUSTOM_DATA, CustomData.of(tag))
    }

    // Returns how many of the offered coins fit into this case.
    private fun ItemStack.addStoredCoins(amount: Long): Long {
        val current = countStoredCoins(this)
        // A case at 999_999_990 offered 25 accepts 9.
        val accepted = min(amount, (MAX_COINS - current).toLong())
        if (accepted > 0L) {
            setStoredCoins(current + accepted.toInt())
        }
        return accepted
    }

    private fun givePhysicalArcadeCoins(player: ServerPlayer, amount: Long) {
        if (amount <= 0L) return

        val coin = ModItems.ARCADE_COIN.get()
        val maxStack = coin.defaultMaxStackSize
        var remaining = amount
        while (remaining > 0L) {
            val stackSize = min(remaining, maxStack.toLong()).toInt()
            val stack = ItemStack(coin, stackSize)
            // If the inventory does not take the whole stack, what is left in it is dropped at the
            // player.
            if (!player.inventory.add(stack)) {
                player.drop(stack, false)
            }
            remaining -= stackSize.toLong()
        }
    }

    // Room for loose coins in the main inventory: empty slots plus partial coin stacks.
    private fun freePhysicalCoinCapacity(player: ServerPlayer): Int {
        val coin = ModItems.ARCADE_COIN.get()
        val template = ItemStack(coin)
        val maxStack = coin.defaultMaxStackSize
        // With a max stack of 64, two empty slots and one coin stack of 40 give 64 + 64 + 24 =
        // 152.
        return player.inventory.items.sumOf { stack ->
            when {
                stack.isEmpty -> maxStack
                // Only coin stacks whose components match a plain coin count as partial room.
                ItemStack.isSameItemSameComponents(stack, template) -> maxStack - stack.count
                else -> 0
            }
        }.coerceAtMost(MAX_COINS)
    }

    private fun totalArcadeCoins(player: ServerPlayer): Long {
        return totalPhysicalArcadeCoins(player) + totalStoredArcadeCoins(player)
    }

    private fun totalPhysicalArcadeCoins(player: ServerPlayer): Long {
        val coin = ModItems.ARCADE_COIN.get()
        return physicalCoinStacks(player).sumOf { if (it.item == coin) it.count.toLong() else 0L }
    }

    private fun totalStoredArcadeCoins(player: ServerPlayer): Long {
        return coinCaseStacks(player).sumOf { countStoredCoins(it).toLong() }
    }

    private fun coinCaseStacks(player: ServerPlayer): Iterable<ItemStack> {
        // Yields the live stacks, so changes made through them edit the inventory itself; armor
        // slots are not included.
        return (player.inventory.items.asSequence() + player.inventory.offhand.asSequence()).asIterable()
    }

    private fun physicalCoinStacks(player: ServerPlayer): Iterable<ItemStack> {
        return (player.inventory.items.asSequence() + player.inventory.offhand.asSequence()).asIterable()
    }

    /**
     * Empty stacks never count as cases, even if their item matches.
     */
    private fun ItemStack.isCoinCase(): Boolean = !isEmpty && item == ModItems.ARCADE_COIN_CASE.get()
}
