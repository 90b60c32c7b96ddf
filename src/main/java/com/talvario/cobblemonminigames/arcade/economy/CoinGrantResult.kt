/*
 * Outcome of a checked coin grant, telling why coins were refused.
 */
package com.talvario.cobblemonminigames.arcade.economy

enum class CoinGrantResult {
    SUCCESS,
    NEEDS_COIN_CASE,
    NEEDS_COIN_CASE_OR_INVENTORY_SPACE
}
