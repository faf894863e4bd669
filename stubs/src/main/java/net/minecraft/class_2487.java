// Stand-in for Minecraft's NbtCompound (intermediary class_2487): named tags, in insertion order.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class class_2487 implements class_2520 {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    /**
     * A LinkedHashMap keeps insertion order, so toString lists keys in the order they were put.
     * Minecraft's compound uses a HashMap, whose order is not specified.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487() {
    }

    public void method_10569(String key, int value) {
        entries.put(key, new class_2514(value));
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, new class_2514((byte) (value ? 1 : 0)));
    }

    public void method_10582(String key, String value) {
        entries.put(key, new class_2519(value));
    }

    public void method_10567(String key, byte value) {
        entries.put(key, new class_2514(value));
    }

    /** Stores a tag, returning the one it replaced (or null). */
    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(key, value);
    }

    /** The tag under the key, or null. */
    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    @Override
    public String kind() {
        return "compound";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && entries.equals(c.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.entrySet().stream()
                .map(e -> (SIMPLE_KEY.matcher(e.getKey()).matches() ? e.getKey() : new class_2519(e.getKey()).toString())
                        + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
