package com.talvario.cobblemonminigames.shop

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.arcade.reward.ItemDelivery
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeRewardNotificationPacket
import com.talvario.cobblemonminigames.shop.config.ShopConfig
import com.talvario.cobblemonminigames.shop.model.ItemEntry
import com.talvario.cobblemonminigames.shop.model.MAX_SHOP_ITEM_QUANTITY
import com.talvario.cobblemonminigames.shop.model.PokemonEntry
import com.talvario.cobblemonminigames.shop.model.RewardRarity
import com.talvario.cobblemonminigames.shop.model.ShopEntry
import com.talvario.cobblemonminigames.shop.network.OpenShopPacket
import com.talvario.cobblemonminigames.shop.network.ShopBuyResultPacket
import com.talvario.cobblemonminigames.shop.network.ShopRegistrySyncPacket
import dev.architectury.networking.NetworkManager
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Entry point for the shop flow - opens the shop and handles buy packets from the client.
 */
object ShopController {

    /**
     * Opens the shop for the player: reloads the shop config, closes any open container and
     * sends the catalog, the open request and the current coin balance.
     */
    fun open(player: ServerPlayer) {
        // Reloading on every open makes config edits show up without a restart.
        ShopConfig.reloadRuntime()
        // Any open container is closed before the shop packets are sent.
        player.closeContainer()
        // The catalog is sent before the open request so the client has entries when the screen
        // opens.
        NetworkManager.sendToPlayer(player, ShopRegistrySyncPacket(ShopRegistry.categories))
        // The home flag tells the client whether the shop was opened from home.
        NetworkManager.sendToPlayer(player, OpenShopPacket(SessionManager.isOpenedFromHome(player)))
        // A success result with COMMON rarity serves only to push the current coin balance to the
        // client.
        NetworkManager.sendToPlayer(
            player,
            ShopBuyResultPacket(true, CoinEconomy.countArcadeCoins(player), RewardRarity.COMMON.rarityName),
        )
    }

    fun handleBuy(player: ServerPlayer, categoryId: String, subcategoryName: String, entryKey: String) {
        val entry = ShopRegistry.findEntry(categoryId, subcategoryName, entryKey)
        if (entry == null) {
            MiniGamesArcade.LOGGER.warn(
                "Shop buy: unknown entry $categoryId/$subcategoryName/$entryKey from ${player.name.string}",
            )
            sendFailure(player, RewardRarity.COMMON)
            return
        }
        // An early check so a short balance fails before anything is consumed. The consume result
        // below is still checked.
        if (CoinEconomy.countArcadeCoins(player) < entry.price) {
            sendFailure(player, entry.rarity)
            return
        }
        if (!CoinEconomy.consumeArcadeCoins(player, entry.price)) {
            sendFailure(player, entry.rarity)
            return
        }

        // The coins are already gone at this point, so every path that delivers nothing must
        // refund them.
        val delivered: Boolean = when (entry) {
            is ItemEntry -> deliverItem(player, entry)
            is PokemonEntry -> PokemonAward.award(player, entry)
        }
        // Refunds the exact price charged, leaving the balance as it was before the purchase.
        if (!delivered) {
            // Nothing was handed over (unknown item id, unresolvable Pokemon species) - refund the coins.
            CoinEconomy.giveArcadeCoins(player, entry.price)
            sendFailure(player, entry.rarity)
            return
        }
        MiniGamesArcade.LOGGER.info(
            "Shop buy: player=${player.name.string}, entry=${entry.id}, price=${entry.price}, rarity=${entry.rarity.rarityName}",
        )
        // The notification is optional; a stack that can't be rendered skips it but does not undo
        // the purchase.
        notificationStack(entry)?.let { stack ->
            if (!stack.isEmpty) {
                NetworkManager.sendToPlayer(player, ArcadeRewardNotificationPacket(stack))
            }
        }
        // The balance is read again after the charge so the client shows the new total.
        NetworkManager.sendToPlayer(player, ShopBuyResultPacket(true, CoinEconomy.countArcadeCoins(player), entry.rarity.rarityName))
    }

    /** Stack shown in the reward notification, or `null` when the entry cannot be rendered. */
    private fun notificationStack(entry: ShopEntry): ItemStack? = when (entry) {
        is ItemEntry -> {
            val id = runCatching { ResourceLocation.parse(entry.id) }.getOrNull() ?: return null
            BuiltInRegistries.ITEM.get(id)
                .takeIf { it != Items.AIR }
                ?.let { ItemStack(it, entry.quantity.coerceIn(1, it.defaultMaxStackSize.coerceAtLeast(1))) }
        }

        is PokemonEntry -> PokemonAward.displayStack(entry)
    }

    /** @return `true` when the item was delivered, `false` for an unparsable or unknown item id. */
    private fun deliverItem(player: ServerPlayer, entry: ItemEntry): Boolean {
        val id = runCatching { ResourceLocation.parse(entry.id) }.getOrNull() ?: return false
        val item = BuiltInRegistries.ITEM.get(id)
        if (item == Items.AIR) return false
        // Quantities are clamped to 1..64, so 0 delivers 1 and 500 delivers 64.
        ItemDelivery.give(player, item, entry.quantity.coerceIn(1, MAX_SHOP_ITEM_QUANTITY))
        return true
    }

    private fun sendFailure(player: ServerPlayer, rarity: RewardRarity) {
        // Failures still report the live balance, so after a refund the client shows the restored
        // amount.
        NetworkManager.sendToPlayer(player, ShopBuyResultPacket(false, CoinEconomy.countArcadeCoins(player), rarity.rarityName))
    }
}
