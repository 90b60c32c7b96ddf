/*
 * Per-player gacha state: open-screen flag, machine, wager, phase timing, the last result shown to
 * the client and the award held until delivery. clearResult wipes only result and award; reset
 * wipes everything.
 */
package com.talvario.cobblemonminigames.games.gacha

import com.talvario.cobblemonminigames.arcade.core.Session
import net.minecraft.world.item.ItemStack

class GachaSession : Session() {
    var screenOpen = false
    var machine = GachaMachine.BASIC
    var phase = 0
    var wager = 0
    var phaseTicks = 0
    var resultSpecies = ""
    var resultAspects = emptySet<String>()
    var resultRarity = GachaRarity.COMMON
    var resultIsNew = false
    var resultShiny = false
    var resultSpecialAspect = false
    var resultItem = ItemStack.EMPTY
    var resultItemQuantity = 0
    var pendingAward: PreparedGachaAward? = null
    var awardDelivered = false
    var message = "READY"

    /**
     * Resets first so nothing from an earlier visit survives, then starts at the minimum wager.
     */
    fun open(machine: GachaMachine, minWager: Int) { reset(); this.machine = machine; wager = minWager; screenOpen = true }
    fun resume() { screenOpen = true }
    /**
     * Nonzero phase with an award still held.
     */
    val hasPendingReveal get() = phase != 0 && pendingAward != null
    fun clearResult() { resultSpecies = ""; resultAspects = emptySet(); resultRarity = GachaRarity.COMMON; resultIsNew = false; resultShiny = false; resultSpecialAspect = false; resultItem = ItemStack.EMPTY; resultItemQuantity = 0; pendingAward = null; awardDelivered = false }
    override fun reset() { screenOpen = false; machine = GachaMachine.BASIC; phase = 0; wager = 0; phaseTicks = 0; clearResult(); message = "READY" }
}
