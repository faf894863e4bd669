// Stand-in for Fabric API's EventFactory: builds array-backed events whose invoker is rebuilt from
// the listener array each time a listener registers.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>() {
            private final List<T> listeners = new ArrayList<>();

            {
                invoker = invokerFactory.apply(array());
            }

            @Override
            public synchronized void register(T listener) {
                listeners.add(listener);
                invoker = invokerFactory.apply(array());
            }

            @SuppressWarnings("unchecked")
            private T[] array() {
                return listeners.toArray((T[]) Array.newInstance(type, 0));
            }
        };
    }
}
