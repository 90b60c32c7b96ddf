/*
 * Routes a player's pinball actions to per-table sessions, advances those sessions on each server
 * tick, pays out winnings and pushes full state snapshots to the client. Each table has its own
 * SessionType, so a player can hold one session per table. Opening a table pauses every other
 * session and gives the new one a fresh token from a shared counter. Incoming actions reach only
 * the session that accepts that token. A snapshot is sent after an open, after START, and after
 * any tick that returns true.
 */
package com.talvario.cobblemonminigames.games.pinball

import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.config.DefaultConfig
import dev.architectury.networking.NetworkManager
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

object PinballController {
    /**
     * One SessionType per table entry, so SessionManager keeps a separate session for each player
     * and table pair.
     */
    private val TYPES: Map<PinballTable, SessionType<PinballSession>> = PinballTable.entries.associateWith { t -> SessionType { PinballSession(t) } }
    /**
     * Shared by every player; each open takes the next value, so tokens are never reused while the
     * server runs.
     */
    private val tokens = AtomicLong()

    const val START = 0
    const val INPUT = 1
    const val QUIT = 2

    /**
     * Returns false and changes nothing when the table is disabled in config; otherwise returns
     * true after sending an opening snapshot.
     */
    fun open(player: ServerPlayer, table: PinballTable): Boolean {
        if (!DefaultConfig.pinballConfig[table].enabled) return false
        // Pause all of the player's pinball sessions before opening this table.
        for (type in TYPES.values) {
            SessionManager.get(player.uuid, type)?.pause()
        }
        val session = SessionManager.getOrCreate(player.uuid, TYPES.getValue(table))
        session.open(tokens.incrementAndGet(), DefaultConfig.pinballConfig[table])
        player.closeContainer()
        sync(player, session, true)
        return true
    }

    fun action(player: ServerPlayer, token: Long, action: Int, input: Int) {
        // Find the player's session that accepts this token.
        val session = TYPES.values.firstNotNullOfOrNull { SessionManager.get(player.uuid, it)?.takeIf { s -> s.accepts(token) } } ?: return
        // A session found by token is still ignored when the player's game for that table is not
        // active.
        if (!SessionManager.isGameActive(player, session.table.game)) return
        when (action) {
            START -> {
                // START is accepted only while the simulation state is 0, and only on an enabled
                // table; start receives a callback that charges coins from the player.
                if (!DefaultConfig.pinballConfig[session.table].enabled || session.simulation.state != 0) return
                val settings = DefaultConfig.pinballConfig[session.simulation.table]
                session.start(settings) { amount -> CoinEconomy.consumeArcadeCoins(player, amount) }
            }
            // Only the low two bits are kept, so input always lies in 0..3; for example, 7 becomes
            // 3. No snapshot is sent here, because the next tick that returns true sends one.
            INPUT -> session.input = input and 3
            QUIT -> {
                session.pause()
                SessionManager.deactivateGame(player, session.table.game)
                // Returning here skips the sync below, so quitting sends no final snapshot.
                return
            }
            else -> return
        }
        if (action != INPUT) sync(player, session, false)
    }

    fun tickAll(server: MinecraftServer) {
        for (player in server.playerList.players) {
            for (type in TYPES.values) {
                val session = SessionManager.get(player.uuid, type) ?: continue
                // An inactive session is paused but still ticked, so a tick that reports a change
                // still settles and syncs.
                if (!SessionManager.isGameActive(player, session.table.game)) session.pause()
                if (session.tick()) {
                    settle(player, session)
                    sync(player, session, false)
                }
            }
        }
    }

    private fun settle(player: ServerPlayer, session: PinballSession) {
        // A null payout means nothing is owed and no coins are given.
        val payout = session.claimPayout() ?: return
        CoinEconomy.giveArcadeCoins(player, payout)
    }

    private fun sync(player: ServerPlayer, session: PinballSession, open: Boolean) {
        val g = session.simulation
        // Each snapshot also carries the player's current arcade coin balance and the table's
        // configured play cost.
        NetworkManager.sendToPlayer(player, PinballStatePacket(open, session.token, g.table.ordinal, CoinEconomy.countArcadeCoins(player), DefaultConfig.pinballConfig[g.table].coinToPlay, g.state, g.x, g.y, g.left, g.right, g.remaining, g.score, g.winnings, g.phase, g.frame, g.entering, g.won, session.noCoins, g.hitSerial, g.sprites()))
    }
}
