// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance methods. */
    void register(Object target);

    /** Internal: a listener for one event type (and its subclasses). */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Returns true when the event was cancelled. */
    boolean post(Event event);
}
