/*
 * Keeps the client's copy of the shop catalog and coin balance, and opens the shop screen. Each
 * update is posted to the game thread through execute. There the new state is stored, and the
 * ShopScreen is told about it only if that screen is the one showing.
 */
package com.talvario.cobblemonminigames.shop.client

import com.talvario.cobblemonminigames.shop.model.RewardRarity
import com.talvario.cobblemonminigames.shop.model.ShopCategory
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object ShopClient {
    /**
     * Replaced as a whole by applyRegistry, and empty until the first one arrives.
     */
    private var registry: List<ShopCategory> = emptyList()
    private var currentCoins: Long = 0L

    fun categories(): List<ShopCategory> = registry

    fun coins(): Long = currentCoins

    fun open(showBack: Boolean) {
        val minecraft = Minecraft.getInstance()
        minecraft.execute {
            minecraft.setScreen(ShopScreen(showBack))
        }
    }

    fun applyRegistry(categories: List<ShopCategory>) {
        Minecraft.getInstance().execute {
            registry = categories
            (Minecraft.getInstance().screen as? ShopScreen)?.onRegistrySynced()
        }
    }

    fun applyBuyResult(success: Boolean, coins: Long, rarity: String) {
        Minecraft.getInstance().execute {
            // The balance is taken from the result even when the purchase failed.
            currentCoins = coins
            // Unknown rarity names fall back to COMMON
            val resolved = RewardRarity.entries.firstOrNull { it.rarityName == rarity } ?: RewardRarity.COMMON
            (Minecraft.getInstance().screen as? ShopScreen)?.onBuyResult(success, resolved)
        }
    }
}
