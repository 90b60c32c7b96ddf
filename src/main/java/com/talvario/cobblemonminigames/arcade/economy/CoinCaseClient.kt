/*
 * Client-side entry points that show coin case balances, each running its work on the client
 * thread through execute. open replaces whatever screen is shown. update only refreshes a
 * CoinCaseScreen that is already open and drops the values otherwise.
 */
package com.talvario.cobblemonminigames.arcade.economy

import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object CoinCaseClient {
    fun open(storedCoins: Long, inventoryCoins: Long, totalCoins: Long) {
        Minecraft.getInstance().execute {
            Minecraft.getInstance().setScreen(CoinCaseScreen(storedCoins, inventoryCoins, totalCoins))
        }
    }

    fun update(storedCoins: Long, inventoryCoins: Long, totalCoins: Long) {
        Minecraft.getInstance().execute {
            val screen = Minecraft.getInstance().screen
            if (screen is CoinCaseScreen) {
                screen.updateBalances(storedCoins, inventoryCoins, totalCoins)
            }
        }
    }

}
