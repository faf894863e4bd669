// Stand-in for Minecraft's Registry (intermediary class_2378): values by id, iterable in registration order.
package net.minecraft;

import java.util.Set;

public interface class_2378<T> extends Iterable<T> {
    /** The id of a registered value. */
    class_2960 method_10221(T value);

    /** All ids, in registration order. */
    Set<class_2960> method_10235();

    /** The value with this id, or null. */
    T get(class_2960 id);
}
