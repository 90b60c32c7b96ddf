/*
 * Keeps each player's game sessions and which arcade screen they have open, in shared concurrent
 * maps and a set. Sessions are keyed by player and session type and are created lazily. The view
 * map holds at most one Home, Game or CoinCase entry per player, and a separate set marks games
 * entered through Home. All launches go through the private launchGame, which records the new view
 * before calling the opener and restores the earlier view and flag if the opener returns false.
 */
package com.talvario.cobblemonminigames.arcade.core

import com.talvario.cobblemonminigames.home.OpenHomePacket

import dev.architectury.event.events.common.TickEvent
import dev.architectury.networking.NetworkManager

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

object SessionManager {
    private val sessions = ConcurrentHashMap<SessionId, Session>()
    private val activeViews = ConcurrentHashMap<UUID, ActiveView>()
    private val openedFromHome: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    /**
     * computeIfAbsent runs the factory only when this player has no session of this type, so
     * repeated calls return the same instance; the cast relies on the factory producing T.
     */
    fun <T : Session> getOrCreate(playerId: UUID, sessionType: SessionType<T>): T {
        @Suppress("UNCHECKED_CAST")
        return sessions.computeIfAbsent(
            SessionId(playerId, sessionType),
        ) { sessionType.factory() } as T
    }

    fun <T : Session> get(playerId: UUID, sessionType: SessionType<T>): T? =
        @Suppress("UNCHECKED_CAST")
        sessions[SessionId(playerId, sessionType)] as T?

    fun removeAll(playerId: UUID) {
        // Drops every session type belonging to the player, not just one.
        sessions.keys.removeIf { it.playerId == playerId }
        activeViews.remove(playerId)
        openedFromHome.remove(playerId)
    }

    fun registerEvents() {
        TickEvent.SERVER_POST.register { ArcadeGameRegistry.tick(it) }
    }

    fun openHome(player: ServerPlayer, games: Set<ArcadeGame> = ArcadeGameRegistry.games) {
        activeViews[player.uuid] = ActiveView.Home(games)
        // The home flag is set only when a game is launched from this view, so reopening Home
        // starts with it cleared.
        openedFromHome.remove(player.uuid)
        player.closeContainer()
        NetworkManager.sendToPlayer(player, OpenHomePacket(ArcadeGameRegistry.enabledGameMask(games)))
    }

    fun openGameFromHome(player: ServerPlayer, game: ArcadeGame): Boolean {
        // Launching from home requires Home to be the current view, the game to be in the set that
        // Home was opened with, and the game to be enabled.
        val homeView = activeViews[player.uuid] as? ActiveView.Home ?: return false
        if (game !in homeView.games || !ArcadeGameRegistry.isEnabled(game)) {
            return false
        }
        return launchGame(player, game, fromHome = true) { ArcadeGameRegistry.open(player, game) }
    }

    fun launchGame(player: ServerPlayer, game: ArcadeGame): Boolean {
        if (!ArcadeGameRegistry.isEnabled(game)) {
            return false
        }
        return launchGame(player, game, fromHome = false) { ArcadeGameRegistry.open(player, game) }
    }

    /**
     * The caller supplies the opener, and no isEnabled check is made here.
     */
    fun launchDirectGame(player: ServerPlayer, game: ArcadeGame, open: () -> Boolean): Boolean =
        launchGame(player, game, fromHome = false, open)

    private fun launchGame(
        player: ServerPlayer,
        game: ArcadeGame,
        fromHome: Boolean,
        open: () -> Boolean,
    ): Boolean {
        val previousView = activeViews[player.uuid]
        val previousOpenedFromHome = player.uuid in openedFromHome
        // The view is set before open() runs, so isGameActive already reports this game while the
        // opener executes.
        activeViews[player.uuid] = ActiveView.Game(game)
        if (fromHome) {
            openedFromHome.add(player.uuid)
        } else {
            openedFromHome.remove(player.uuid)
        }

        val opened = open()
        // Example: a player on Home with the flag unset launches from home and open() returns
        // false, so the view reverts to Home and the flag is removed again.
        if (!opened) {
            // Opening failed: restore the view state from before the launch
            if (previousView == null) {
                activeViews.remove(player.uuid)
            } else {
                activeViews[player.uuid] = previousView
            }
            if (previousOpenedFromHome) {
                openedFromHome.add(player.uuid)
            } else {
                openedFromHome.remove(player.uuid)
            }
        }
        return opened
    }

    fun isOpenedFromHome(player: ServerPlayer): Boolean = player.uuid in openedFromHome

    fun isHomeActive(player: ServerPlayer): Boolean =
        activeViews[player.uuid] is ActiveView.Home

    fun isGameActive(player: ServerPlayer, game: ArcadeGame): Boolean =
        activeViews[player.uuid] == ActiveView.Game(game)

    fun deactivateGame(player: ServerPlayer, game: ArcadeGame) {
        // The two-argument remove clears the entry only if it still equals this game, so a view
        // that has since switched to another game or to Home is left in place.
        activeViews.remove(player.uuid, ActiveView.Game(game))
    }

    fun activateCoinCase(player: ServerPlayer) {
        activeViews[player.uuid] = ActiveView.CoinCase
        openedFromHome.remove(player.uuid)
    }

    fun isCoinCaseActive(player: ServerPlayer): Boolean =
        activeViews[player.uuid] == ActiveView.CoinCase

    fun closeActiveView(player: ServerPlayer) {
        activeViews.remove(player.uuid)
        openedFromHome.remove(player.uuid)
    }

    fun <T : Session> forEachActiveSession(
        server: MinecraftServer,
        game: ArcadeGame,
        sessionType: SessionType<T>,
        action: (ServerPlayer, T) -> Unit,
    ) {
        for (player in server.playerList.players) {
            // Players without a session of this type are skipped even when their view is this
            // game.
            val session = get(player.uuid, sessionType) ?: continue
            if (isGameActive(player, game)) {
                action(player, session)
            }
        }
    }

    private sealed interface ActiveView {
        data class Home(val games: Set<ArcadeGame>) : ActiveView
        data class Game(val game: ArcadeGame) : ActiveView
        data object CoinCase : ActiveView
    }

    /**
     * SessionType does not override equals, so keys match only for the same SessionType instance.
     */
    private data class SessionId(
        val playerId: UUID,
        val sessionType: SessionType<*>,
    )
}
