/*
 * A gacha pool that is never available and gives every rarity zero odds.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity

class GachaConflictingListsPool(override val machine: GachaMachine) : GachaPool {

    override fun isAvailable(): Boolean = false

    /**
     * Every rarity maps to 0.0, so the odds sum to zero.
     */
    override fun rarityProbabilities(): Map<GachaRarity, Double> =
        GachaRarity.entries.associateWith { 0.0 }
}
