package com.talvario.cobblemonminigames

import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.command.ArcadeCommand
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.gacha.GachaController
import com.talvario.cobblemonminigames.games.gacha.pool.GachaSpeciesCatalog
import com.talvario.cobblemonminigames.networking.ModNetwork
import com.talvario.cobblemonminigames.recipe.RecipeConfigFilter
import com.talvario.cobblemonminigames.registry.ModBlockEntities
import com.talvario.cobblemonminigames.registry.ModBlocks
import com.talvario.cobblemonminigames.registry.ModItemGroups
import com.talvario.cobblemonminigames.registry.ModItems
import com.talvario.cobblemonminigames.registry.ModSounds

import dev.architectury.event.events.common.CommandRegistrationEvent
import dev.architectury.event.events.common.LifecycleEvent
import dev.architectury.event.events.common.PlayerEvent
import dev.architectury.platform.Platform

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object MiniGamesArcade {
  const val MOD_ID = "cobblemonminigames"

  val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)

  fun init() {
    LOGGER.info("Initializing $MOD_ID")

    val configPath = Platform.getConfigFolder()
    // Config is loaded before any registration so the registries and the network setup can read
    // its values.
    DefaultConfig.loadConfig(configPath)

    ModSounds.register()
    ModBlocks.register()
    ModItems.register()
    ModBlockEntities.register()
    ModItemGroups.register()
    ModNetwork.init()
    SessionManager.registerEvents()

    // Commands are registered through the event, which hands over the dispatcher whenever commands
    // are rebuilt.
    CommandRegistrationEvent.EVENT.register { dispatcher, _, _ ->
      ArcadeCommand.register(dispatcher)
    }

    // Recipe filtering and the species catalog wait for server start, since the server's recipe
    // manager only exists once the server is running.
    LifecycleEvent.SERVER_STARTED.register { server ->
      RecipeConfigFilter.apply(server.recipeManager)
      GachaSpeciesCatalog.register()
    }

    // Quitting first lets the gacha controller handle the player, then drops every session for
    // that UUID so none outlive the connection.
    PlayerEvent.PLAYER_QUIT.register { player ->
      GachaController.onPlayerQuit(player)
      SessionManager.removeAll(player.uuid)
    }
  }
}
