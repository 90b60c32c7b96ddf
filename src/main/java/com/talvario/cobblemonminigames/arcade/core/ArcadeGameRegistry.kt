/*
 * Maps each arcade game to a config gate and an opener, so a game opens for a player only while
 * its gate is on, and reports enabled games as a bitmask. The definitions hold a fixed list of
 * games plus one entry per pinball table, indexed by game. Gates are lambdas read on every call,
 * so a changed config value applies without rebuilding anything. tick sends the server tick to
 * each controller's tickAll.
 */
package com.talvario.cobblemonminigames.arcade.core

import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.blackjack.BlackjackController
import com.talvario.cobblemonminigames.games.blockstacker.BlockStackerController
import com.talvario.cobblemonminigames.games.derby.DerbyController
import com.talvario.cobblemonminigames.games.flappybird.FlappyBirdController
import com.talvario.cobblemonminigames.games.gacha.GachaController
import com.talvario.cobblemonminigames.games.pinball.PinballController
import com.talvario.cobblemonminigames.games.pinball.PinballTable
import com.talvario.cobblemonminigames.games.roulette.RouletteController
import com.talvario.cobblemonminigames.games.slotmachine.SlotMachineController
import com.talvario.cobblemonminigames.games.snake.SnakeController
import com.talvario.cobblemonminigames.games.voltorbflip.VoltorbFlipController
import com.talvario.cobblemonminigames.shop.ShopController
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/**
 * Central definition for every arcade game: its enabled-gate and how to open it.
 */
object ArcadeGameRegistry {
    /**
     * Each pinball table's gate looks up its own pinballConfig entry with !!, so a table without
     * an entry throws when its gate is checked rather than reading as disabled.
     */
    private val definitions = listOf(
        ArcadeGameDefinition(ArcadeGame.ROULETTE, { DefaultConfig.rouletteEnabled }, RouletteController::open),
        ArcadeGameDefinition(ArcadeGame.SLOT_MACHINE, { DefaultConfig.slotMachineEnabled }, SlotMachineController::open),
        ArcadeGameDefinition(ArcadeGame.BLOCK_STACKER, { DefaultConfig.blockStackerEnabled }, BlockStackerController::open),
        ArcadeGameDefinition(ArcadeGame.SNAKE, { DefaultConfig.snakeEnabled }, SnakeController::open),
        ArcadeGameDefinition(ArcadeGame.FLAPPY_BIRD, { DefaultConfig.flappyBirdEnabled }, FlappyBirdController::open),
        ArcadeGameDefinition(ArcadeGame.DERBY, { DefaultConfig.derbyEnabled }, DerbyController::open),
        ArcadeGameDefinition(ArcadeGame.VOLTORB_FLIP, { DefaultConfig.voltorbFlipEnabled }, VoltorbFlipController::open),
        ArcadeGameDefinition(ArcadeGame.SHOP, { true }, ShopController::open),
        ArcadeGameDefinition(ArcadeGame.BLACKJACK, { DefaultConfig.blackjackEnabled }, BlackjackController::open),
    ) + PinballTable.entries.map { table ->
        ArcadeGameDefinition(table.game, { DefaultConfig.pinballConfig[table]!!.enabled }) { player ->
            PinballController.open(player, table)
        }
    }

    /**
     * associateBy keeps the last definition for a game, so a duplicate game would replace the
     * earlier entry.
     */
    private val definitionsByGame = definitions.associateBy { it.game }

    /**
     * This holds every registered game, whether enabled or not.
     */
    val games: Set<ArcadeGame> = definitionsByGame.keys

    /**
     * An unknown game gives null here, and comparing with true turns that into false.
     */
    fun isEnabled(game: ArcadeGame): Boolean =
        definitionsByGame[game]?.enabled?.invoke() == true

    /** Opens [game] for [player]. Returns false (no-op) if the game is unknown or disabled. */
    fun open(player: ServerPlayer, game: ArcadeGame): Boolean {
        val definition = definitionsByGame[game] ?: return false
        // The gate is checked again at open time, so a game disabled after a menu was built still
        // cannot be opened.
        if (!definition.enabled()) return false
        definition.open(player)
        return true
    }

    /** Bitmask of the currently enabled games among [games]. */
    fun enabledGameMask(games: Set<ArcadeGame> = this.games): Int =
        games.fold(0) { mask, g -> if (isEnabled(g)) mask or g.bitMask else mask }

    /**
     * Every controller is ticked without checking its gate, including GachaController, which has
     * no entry in definitions.
     */
    fun tick(server: MinecraftServer) {
        RouletteController.tickAll(server)
        SnakeController.tickAll(server)
        FlappyBirdController.tickAll(server)
        BlockStackerController.tickAll(server)
        DerbyController.tickAll(server)
        VoltorbFlipController.tickAll(server)
        BlackjackController.tickAll(server)
        GachaController.tickAll(server)
        SlotMachineController.tickAll(server)
        PinballController.tickAll(server)
    }
}
