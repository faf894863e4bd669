// Stand-in for Minecraft's DataTracker (intermediary class_2945): an entity's synced fields, each with a default
// and a current value.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class class_2945 {
    private final Map<Integer, Slot<?>> slots = new TreeMap<>();

    private static final class Slot<T> {
        final class_2940<T> data;
        final T defaultValue;
        T value;

        Slot(class_2940<T> data, T defaultValue) {
            this.data = data;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }
    }

    /** Declares a field with its default value (a second declaration of the same index is ignored). */
    public <T> void add(class_2940<T> data, T defaultValue) {
        slots.putIfAbsent(data.comp_2327(), new Slot<>(data, defaultValue));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(class_2940<T> data) {
        return ((Slot<T>) slot(data)).value;
    }

    @SuppressWarnings("unchecked")
    public <T> void set(class_2940<T> data, T value) {
        ((Slot<T>) slot(data)).value = value;
    }

    private Slot<?> slot(class_2940<?> data) {
        Slot<?> slot = slots.get(data.comp_2327());
        if (slot == null) {
            throw new IllegalArgumentException("Unknown tracked data " + data);
        }
        return slot;
    }

    /** The entries whose value differs from the default, in index order; null when there are none. */
    public List<class_7834<?>> method_46357() {
        List<class_7834<?>> out = new ArrayList<>();
        for (Slot<?> s : slots.values()) {
            if (!Objects.equals(s.value, s.defaultValue)) {
                out.add(entry(s));
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static <T> class_7834<T> entry(Slot<T> s) {
        return class_7834.method_46360(s.data, s.value);
    }

    /** Stand-in for DataTracker.SerializedEntry: one field's index, type and value as sent to clients. */
    public record class_7834<T>(int comp_1115, class_2941<T> comp_1116, T comp_1117) {
        public static <T> class_7834<T> method_46360(class_2940<T> data, T value) {
            return new class_7834<>(data.comp_2327(), data.handler(), value);
        }

        @Override
        public String toString() {
            return comp_1115 + "=" + comp_1116.format(comp_1117);
        }
    }
}
