/*
 * Server-side logic behind the coin case. open activates the player's coin case session and sends
 * an OpenCoinCasePacket. handleAction moves coins through CoinEconomy and then sends a
 * CoinCaseUpdatePacket. Both end in sync, which reads stored, inventory and total counts from
 * CoinEconomy after any change, so the client sees balances from after the action.
 */
package com.talvario.cobblemonminigames.arcade.economy

import com.talvario.cobblemonminigames.arcade.core.SessionManager
import dev.architectury.networking.NetworkManager
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer

object CoinCaseController {
    fun open(player: ServerPlayer) {
        SessionManager.activateCoinCase(player)
        sync(player, open = true)
    }

    fun handleAction(player: ServerPlayer, action: CoinCaseAction, amount: Int) {
        // Negative amounts become 0, so an amount of -5 requests nothing.
        val requested = amount.coerceAtLeast(0)
        when (action) {
            CoinCaseAction.DEPOSIT -> CoinEconomy.depositCoins(player, requested)
            CoinCaseAction.WITHDRAW -> CoinEconomy.withdrawCoins(player, requested)
        }

        sync(player, open = false)
    }

    private fun sync(player: ServerPlayer, open: Boolean) {
        val storedCoins = CoinEconomy.countStoredArcadeCoins(player)
        val inventoryCoins = CoinEconomy.countPhysicalArcadeCoins(player)
        val totalCoins = CoinEconomy.countArcadeCoins(player)
        val payload: CustomPacketPayload = if (open) {
            OpenCoinCasePacket(storedCoins, inventoryCoins, totalCoins)
        } else {
            CoinCaseUpdatePacket(storedCoins, inventoryCoins, totalCoins)
        }
        NetworkManager.sendToPlayer(player, payload)
    }
}
