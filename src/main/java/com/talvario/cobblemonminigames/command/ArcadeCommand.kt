/*
 * Builds the /cobblemonminigames command tree for Brigadier and handles each of its subcommands.
 * The subcommands open arcade, pinball and gacha screens for players, grant Arcade Coins, reload
 * the server config, and tell a player's client to reload its keybinds or client config. Every
 * screen subcommand is built by openScreenCommand and runs through openScreen, which counts how
 * many targets the MachineLauncher accepted. Coin grants go through CoinEconomy, and failures are
 * sent to the target and logged. A config reload takes a snapshot of the recipe crafting flags
 * before loading and compares it afterwards, so that changed recipe options bring a restart
 * notice.
 */
package com.talvario.cobblemonminigames.command

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.arcade.economy.CoinGrantResult
import com.talvario.cobblemonminigames.arcade.machine.MachineLauncher
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.config.ReloadClientConfigPacket
import com.talvario.cobblemonminigames.config.ReloadKeybindsPacket
import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.pinball.PinballTable
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import dev.architectury.networking.NetworkManager
import dev.architectury.platform.Platform
import net.minecraft.ChatFormatting
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

object ArcadeCommand {

    /**
     * Pairs each literal name with a launcher that is built once, when the object is initialised.
     * Each pair becomes a direct child of the root command, and the name is also the label shown
     * in chat feedback.
     */
    private val OPENABLE_SCREENS = listOf(
        "home" to MachineLauncher.HOME,
        "shop" to MachineLauncher.game(ArcadeGame.SHOP),
        "roulette" to MachineLauncher.game(ArcadeGame.ROULETTE),
        "slotmachine" to MachineLauncher.game(ArcadeGame.SLOT_MACHINE),
        "blockstacker" to MachineLauncher.game(ArcadeGame.BLOCK_STACKER),
        "snake" to MachineLauncher.game(ArcadeGame.SNAKE),
        "flappybird" to MachineLauncher.game(ArcadeGame.FLAPPY_BIRD),
        "derby" to MachineLauncher.game(ArcadeGame.DERBY),
        "voltorbflip" to MachineLauncher.game(ArcadeGame.VOLTORB_FLIP),
        "blackjack" to MachineLauncher.game(ArcadeGame.BLACKJACK)
    )

    /**
     * Builds the whole tree before registering it once at the end. As a result, each pinball table
     * can be reached both as "pinball <id>" and directly as its commandId.
     */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        val rootCommand = Commands.literal("cobblemonminigames")

        // The group requires permission level 2, and so does each child that openScreenCommand
        // builds. Non-operators therefore cannot reach any of these nodes.
        val pinballCommand = Commands.literal("pinball")
            .requires { it.hasPermission(2) }
        PinballTable.entries.forEach { table ->
            pinballCommand.then(
                openScreenCommand(table.id, "pinball ${table.id}", MachineLauncher.pinball(table))
            )
        }
        rootCommand.then(pinballCommand)
        OPENABLE_SCREENS.forEach { (name, launcher) ->
            rootCommand.then(openScreenCommand(name, name, launcher))
        }
        // These are top-level aliases for the tables. They use commandId rather than id, and the
        // label is the bare commandId.
        PinballTable.entries.forEach { table ->
            rootCommand.then(openScreenCommand(table.commandId, table.commandId, MachineLauncher.pinball(table)))
        }

        val gachaCommand = Commands.literal("gacha")
            .requires { it.hasPermission(2) }
        // Adds one child per gacha machine. Its label, "gacha <id>", is what success and failure
        // messages display.
        GachaMachine.entries.forEach { machine ->
            gachaCommand.then(
                openScreenCommand(machine.id, "gacha ${machine.id}", MachineLauncher.gacha(machine))
            )
        }
        rootCommand.then(gachaCommand)

        // rootCommand.then returns the root builder, so each chained .then below attaches a
        // sibling under the root. The reloadkeybind and reloadclient nodes have no requires check,
        // so any source may run them.
        rootCommand.then(
            Commands.literal("reload")
                .requires { it.hasPermission(2) }
                .executes(::reloadConfig)
        )
            .then(
                Commands.literal("givecoins")
                    .requires { it.hasPermission(2) }
                    .then(
                        Commands.argument("quantity", IntegerArgumentType.integer(1))
                            .then(
                                Commands.argument("user", EntityArgument.player())
                                    .executes(::giveCoins)
                            )
                    )
            )
            .then(
                Commands.literal("reloadkeybind")
                    .executes(::reloadKeybind)
            )
            .then(
                Commands.literal("reloadclient")
                    .executes(::reloadClientConfig)
            )

        dispatcher.register(rootCommand)
    }

    /**
     * Builds an OP command that opens a machine screen. The bare command
     * targets the issuing player; the "targets" variant opens the screen
     * for one or more players at once.
     */
    private fun openScreenCommand(
        literal: String,
        label: String,
        launcher: MachineLauncher
    ): LiteralArgumentBuilder<CommandSourceStack> {
        // The bare form resolves the issuer through playerOrException. When there is no player,
        // for example at the console, this throws, and Brigadier reports the error instead of
        // running openScreen.
        return Commands.literal(literal)
            .requires { it.hasPermission(2) }
            .executes { context ->
                openScreen(context.source, label, launcher, listOf(context.source.playerOrException))
            }
            .then(
                Commands.argument("targets", EntityArgument.players())
                    .executes { context ->
                        openScreen(
                            context.source,
                            label,
                            launcher,
                            EntityArgument.getPlayers(context, "targets")
                        )
                    }
            )
    }

    private fun openScreen(
        source: CommandSourceStack,
        label: String,
        launcher: MachineLauncher,
        targets: Collection<ServerPlayer>
    ): Int {
        // launch is called for every target, even after some fail. For example, if two of three
        // targets launch, opened is 2, and that number becomes the command result.
        val opened = targets.count { launcher.launch(it) }
        // Reached when no target accepted the screen, or when the target collection was empty.
        if (opened == 0) {
            source.sendFailure(
                Component.translatable("text.cobblemonminigames.command.open.failed", label)
                    .withStyle(ChatFormatting.RED)
            )
            return 0
        }

        // The false flag keeps this feedback from being broadcast to other operators.
        source.sendSuccess(
            {
                Component.translatable("text.cobblemonminigames.command.open.success", label, opened)
                    .withStyle(ChatFormatting.GREEN)
            },
            false
        )
        return opened
    }

    private fun giveCoins(context: CommandContext<CommandSourceStack>): Int {
        // IntegerArgumentType.integer(1) rejects 0 and negative numbers while parsing, so quantity
        // is at least 1 here.
        val quantity = IntegerArgumentType.getInteger(context, "quantity")
        val target = EntityArgument.getPlayer(context, "user")
        // The Int is widened to Long for the economy call.
        val result = CoinEconomy.tryGiveArcadeCoins(target, quantity.toLong())

        // Any result other than SUCCESS sends a message to the target and a line to the log. The
        // issuing source gets no chat message on this path, and the command returns 0.
        if (result != CoinGrantResult.SUCCESS) {
            notifyGiveCoinsFailure(target, quantity, result)
            return 0
        }

        target.sendSystemMessage(
            Component.translatable("text.cobblemonminigames.command.givecoins.received", quantity)
                .withStyle(ChatFormatting.GREEN)
        )

        context.source.sendSuccess(
            {
                Component.translatable(
                    "text.cobblemonminigames.command.givecoins.success",
                    quantity,
                    target.displayName
                ).withStyle(ChatFormatting.GREEN)
            },
            false
        )

        // A successful grant returns 1 whatever the quantity is.
        return 1
    }

    private fun notifyGiveCoinsFailure(
        target: ServerPlayer,
        quantity: Int,
        result: CoinGrantResult
    ) {
        // The when over CoinGrantResult must cover every entry. SUCCESS returns early, so the
        // target gets no red message for it.
        val targetMessageKey = when (result) {
            CoinGrantResult.NEEDS_COIN_CASE ->
                "text.cobblemonminigames.command.givecoins.no_space.no_coin_case"

            CoinGrantResult.NEEDS_COIN_CASE_OR_INVENTORY_SPACE ->
                "text.cobblemonminigames.command.givecoins.no_space"

            CoinGrantResult.SUCCESS -> return
        }

        target.sendSystemMessage(
            Component.translatable(targetMessageKey, quantity)
                .withStyle(ChatFormatting.RED)
        )
        // The log reason uses the same mapping as the chat key above, with the two failure results
        // each given their own wording.
        val reason = when (result) {
            CoinGrantResult.NEEDS_COIN_CASE ->
                "inventory is full and the player has no Coin Case"

            CoinGrantResult.NEEDS_COIN_CASE_OR_INVENTORY_SPACE ->
                "the player's Coin Cases and inventory do not have enough capacity"

            CoinGrantResult.SUCCESS -> return
        }
        // The log names the player by profile name rather than by display name.
        MiniGamesArcade.LOGGER.warn(
            "Givecoins failed: could not give {} Arcade Coins to {} because {}; no coins were delivered.",
            quantity,
            target.gameProfile.name,
            reason
        )
    }

    private fun reloadKeybind(context: CommandContext<CommandSourceStack>): Int {
        // source.player is null when the command is not run by a player, for example from the
        // console or a command block.
        val player = context.source.player
        if (player == null) {
            context.source.sendFailure(
                Component.literal("This command can only be run by a player (it reloads your client's keybinds).")
                    .withStyle(ChatFormatting.RED)
            )
            return 0
        }
        // The packet goes only to the issuing player. Other players' keybinds are not affected.
        NetworkManager.sendToPlayer(player, ReloadKeybindsPacket())
        return 1
    }

    private fun reloadClientConfig(context: CommandContext<CommandSourceStack>): Int {
        // This uses the same player-only check as reloadKeybind.
        val player = context.source.player
        if (player == null) {
            context.source.sendFailure(
                Component.literal("This command can only be run by a player (it reloads your own client.yml).")
                    .withStyle(ChatFormatting.RED)
            )
            return 0
        }
        // Asks the player's client to reload its own client config.
        NetworkManager.sendToPlayer(player, ReloadClientConfigPacket())
        return 1
    }

    private fun reloadConfig(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        return try {
            // The snapshot must be taken before loadConfig runs, because the later comparison
            // reads DefaultConfig again after loading.
            val previousRecipeSettings = recipeSettings()
            val configDir = Platform.getConfigFolder()
            val result = DefaultConfig.loadConfig(configDir)

            if (result.isFailure) {
                // A failed Result whose exception has no message is reported as "Unknown error".
                val error = result.exceptionOrNull()?.message ?: "Unknown error"
                source.sendFailure(
                    Component.translatable("text.cobblemonminigames.config_reloaded_failed", error)
                        .withStyle(ChatFormatting.RED)
                )
                return 0
            }

            // This runs only after a successful load, so a failed reload never produces the
            // restart notice.
            warnIfRecipeRestartRequired(source, previousRecipeSettings)

            // Passing true broadcasts the reload success to other operators as well.
            source.sendSuccess(
                {
                    Component.translatable("text.cobblemonminigames.config_reloaded_success")
                        .withStyle(ChatFormatting.GREEN)
                },
                true
            )
            1
        } catch (e: Exception) {
            source.sendFailure(
                Component.translatable("text.cobblemonminigames.config_reloaded_failed", e.message)
                    .withStyle(ChatFormatting.RED)
            )
            0
        }
    }

    private fun warnIfRecipeRestartRequired(
        source: CommandSourceStack,
        previousRecipeSettings: List<Boolean>
    ) {
        // List equality compares element by element, in order. Any flipped flag, or a change in
        // the number of machineCrafting values, triggers the notice, which is sent as yellow
        // success feedback that is not broadcast.
        if (previousRecipeSettings != recipeSettings()) {
            source.sendSuccess(
                {
                    Component.literal("Recipe crafting options apply after restarting the server or singleplayer world.")
                        .withStyle(ChatFormatting.YELLOW)
                },
                false
            )
        }
    }

    /**
     * The six fixed flags come first, followed by the values of machineCrafting. Both snapshots
     * are built by this same function, so their positions line up for the comparison.
     */
    private fun recipeSettings(): List<Boolean> = listOf(
        DefaultConfig.arcadeCoinCrafting,
        DefaultConfig.arcadeMachineCrafting,
        DefaultConfig.basicGachaMachineCrafting,
        DefaultConfig.greatGachaMachineCrafting,
        DefaultConfig.ultraGachaMachineCrafting,
        DefaultConfig.masterGachaMachineCrafting
    ) + DefaultConfig.machineCrafting.values
}
