// Stand-in for NeoForge's mod event bus: keeps listeners and hands each posted event to them.
package net.neoforged.bus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class IEventBus {
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    // The host posts only the client setup event, the one event the mod listens for.
    public void post(Object event) {
        for (Consumer<Object> listener : List.copyOf(listeners)) listener.accept(event);
    }
}
