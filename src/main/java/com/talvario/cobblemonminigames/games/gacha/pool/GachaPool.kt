package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity

sealed interface GachaPool {
    val machine: GachaMachine
    fun isAvailable(): Boolean
    /**
     * Probabilities are keyed by every rarity the caller cares about; rarities that cannot be
     * drawn map to 0.0.
     */
    fun rarityProbabilities(): Map<GachaRarity, Double>
}
