package com.talvario.cobblemonminigames.arcade.economy

enum class CoinCaseAction(val id: Int) {
    DEPOSIT(0),
    WITHDRAW(1);

    companion object {
        // Unknown ids fall back to DEPOSIT.
        fun byId(id: Int): CoinCaseAction = entries.firstOrNull { it.id == id } ?: DEPOSIT
    }
}
