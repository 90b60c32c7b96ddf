/*
 * Turns each way a machine can start something for a player into one callback whose Boolean result
 * reports success. Companion factories cover a disabled machine, the home screen, a plain game, a
 * gacha machine and a pinball table.
 */
package com.talvario.cobblemonminigames.arcade.machine

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.games.gacha.GachaController
import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.pinball.PinballTable
import net.minecraft.server.level.ServerPlayer

fun interface MachineLauncher {
    fun launch(player: ServerPlayer): Boolean

    companion object {
        /**
         * Always returns false and never touches the player.
         */
        val UNAVAILABLE = MachineLauncher { false }

        /**
         * Reports success unconditionally once openHome returns.
         */
        val HOME = MachineLauncher {
            SessionManager.openHome(it)
            true
        }

        fun game(game: ArcadeGame): MachineLauncher = MachineLauncher {
            SessionManager.launchGame(it, game)
        }

        /**
         * The result is whatever launchDirectGame returns, with opening the gacha screen passed in
         * as its callback.
         */
        fun gacha(machine: GachaMachine): MachineLauncher = MachineLauncher {
            SessionManager.launchDirectGame(it, ArcadeGame.GACHA) {
                GachaController.open(it, machine)
            }
        }

        /**
         * Adds nothing of its own and just delegates to game with the table's game.
         */
        fun pinball(table: PinballTable): MachineLauncher = game(table.game)
    }
}
