// Stand-in for Minecraft's Registries (intermediary class_7923): the static registries the code reads (entity types,
// villager types and professions) and the item registry.
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_7923 {
    public static final class_7922<class_1299<?>> field_41177 = new Simple<>("pig", class_1299.BY_ID);
    public static final class_7922<class_1792> field_41178 = new Simple<>("air", class_1792.BY_ID);
    /** Villager types, each value being its id string. */
    public static final class_7922<String> field_41194 = new Simple<>("plains", ids(class_1299.villagerIds(false)));
    /** Villager professions, each value being its id string. */
    public static final class_7922<String> field_41195 = new Simple<>("none", ids(class_1299.villagerIds(true)));

    private class_7923() {
    }

    private static Map<class_2960, String> ids(Iterable<String> ids) {
        Map<class_2960, String> map = new LinkedHashMap<>();
        ids.forEach(id -> map.put(class_2960.of(id), id));
        return map;
    }

    private static final class Simple<T> implements class_7922<T> {
        private final class_2960 defaultId;
        private final Map<class_2960, T> byId;
        private final Map<T, class_2960> ids = new HashMap<>();

        Simple(String defaultId, Map<class_2960, ? extends T> values) {
            this.defaultId = class_2960.of(defaultId);
            this.byId = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            byId.forEach((id, value) -> ids.put(value, id));
        }

        @Override
        public class_2960 method_10221(T value) {
            class_2960 id = ids.get(value);
            return id != null ? id : defaultId;
        }

        @Override
        public Set<class_2960> method_10235() {
            return byId.keySet();
        }

        @Override
        public T get(class_2960 id) {
            // An unknown id gives null in this stub, unlike Minecraft's DefaultedRegistry, whose
            // get returns the value of the default id instead.
            return byId.get(id);
        }

        @Override
        public Iterator<T> iterator() {
            return byId.values().iterator();
        }
    }
}
