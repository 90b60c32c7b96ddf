/*
 * Applies the slot machine's two debug action codes on the server by moving the session's bolt
 * count up or down by one. handle returns false only for codes it does not own, so a caller can
 * route other actions elsewhere. For its own codes it returns true even when debug is off or the
 * reels are busy, so those codes are consumed without any change.
 */
package com.talvario.cobblemonminigames.games.slotmachine.debug

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.debug.ArcadeDebug
import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineSession
import net.minecraft.server.level.ServerPlayer

object SlotMachineDebugActions {
    const val REMOVE_BOLT: Int = 10001
    const val ADD_BOLT: Int = 10002

    fun handle(
        action: Int,
        player: ServerPlayer,
        session: SlotMachineSession,
        maxBolts: Int
    ): Boolean {
        val delta = when (action) {
            REMOVE_BOLT -> -1
            ADD_BOLT -> 1
            else -> return false
        }
        if (!ArcadeDebug.isEnabled(ArcadeGame.SLOT_MACHINE)) return true
        if (session.spinning || session.reelTimeActive) return true
        // The result is clamped to 0..maxBolts: with maxBolts 5 and 5 bolts, ADD_BOLT leaves 5,
        // and at 0 bolts REMOVE_BOLT leaves 0.
        session.pikaPowerBolts = (session.pikaPowerBolts + delta).coerceIn(0, maxBolts)
        session.message = "DEBUG BOLTS ${session.pikaPowerBolts}"
        MiniGamesArcade.LOGGER.info(
            "SlotMachine debug bolts: player=${player.name.string}, bolts=${session.pikaPowerBolts}"
        )
        return true
    }
}
