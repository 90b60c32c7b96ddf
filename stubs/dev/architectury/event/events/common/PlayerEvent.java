// Stand-in for Architectury's player events: a player leaving the server.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.level.ServerPlayer;

public interface PlayerEvent {
    Event<PlayerQuit> PLAYER_QUIT = new Event<>(PlayerQuit.class);

    interface PlayerQuit {
        void quit(ServerPlayer player);
    }
}
