/*
 * Fixed table that pairs each dedicated machine's block id with the arcade game it runs and with
 * the config key for its crafting recipe. Entries hold only data, so any lookup by id or key
 * happens in callers.
 */
package com.talvario.cobblemonminigames.arcade.machine

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame

/**
 * Across the nine entries, every game and every recipeConfigKey is distinct, and block ids carry
 * no namespace.
 */
enum class DedicatedArcadeMachine(
    val blockId: String,
    val game: ArcadeGame,
    val recipeConfigKey: String,
) {
    SNAKE(
        blockId = "snake_machine",
        game = ArcadeGame.SNAKE,
        recipeConfigKey = "snakeMachineCrafting",
    ),
    FLAPPY_BIRD(
        blockId = "flappybird_machine",
        game = ArcadeGame.FLAPPY_BIRD,
        recipeConfigKey = "flappyBirdMachineCrafting",
    ),
    BLOCK_STACKER(
        blockId = "blockstacker_machine",
        game = ArcadeGame.BLOCK_STACKER,
        recipeConfigKey = "blockStackerMachineCrafting",
    ),
    BLACKJACK(
        blockId = "blackjack_machine",
        game = ArcadeGame.BLACKJACK,
        recipeConfigKey = "blackjackMachineCrafting",
    ),
    DERBY(
        blockId = "derby_machine",
        game = ArcadeGame.DERBY,
        recipeConfigKey = "derbyMachineCrafting",
    ),
    VOLTORB_FLIP(
        blockId = "voltorbflip_machine",
        game = ArcadeGame.VOLTORB_FLIP,
        recipeConfigKey = "voltorbFlipMachineCrafting",
    ),
    /**
     * This entry breaks the naming pattern: the block id repeats machine, and the key is
     * slotMachineCrafting. Keep both strings exactly as written, since anything matching on them
     * must match these values.
     */
    SLOT_MACHINE(
        blockId = "slotmachine_machine",
        game = ArcadeGame.SLOT_MACHINE,
        recipeConfigKey = "slotMachineCrafting",
    ),
    ROULETTE(
        blockId = "roulette_machine",
        game = ArcadeGame.ROULETTE,
        recipeConfigKey = "rouletteMachineCrafting",
    ),
    SHOP(
        blockId = "shop_machine",
        game = ArcadeGame.SHOP,
        recipeConfigKey = "shopMachineCrafting",
    ),
}
