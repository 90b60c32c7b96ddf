// Stand-in for NeoForge's event bus: keeps listeners and hands a posted event to those taking its type.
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

    // The listener's parameter type is erased, so a listener for another event type shows up as the
    // cast failing on entry to the listener (the frame right at post); that listener is skipped.
    public void post(Object event) {
        for (Consumer<Object> listener : List.copyOf(listeners)) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                if (!isWrongEventType(e, event, listener)) {
                    throw e;
                }
            }
        }
    }

    private static boolean isWrongEventType(ClassCastException e, Object event, Object listener) {
        String message = e.getMessage();
        if (message == null || !message.startsWith("class " + event.getClass().getName() + " cannot be cast")) {
            return false;
        }
        StackTraceElement[] trace = e.getStackTrace();
        String first = trace.length > 1 ? trace[0].getClassName() : "";
        int i = first.contains("$$Lambda") || first.equals(listener.getClass().getName()) ? 1 : 0;
        return trace.length > i && trace[i].getClassName().equals(IEventBus.class.getName()) && trace[i].getMethodName().equals("post");
    }
}
