// Stand-in for Minecraft's TrackedDataHandler (intermediary class_2941): names the value type of a synced entity field
// and prints its values readably.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;

import org.joml.Vector3f;

import standin.host.TextMarkup;

public final class class_2941<T> {
    public static final class_2941<Byte> BYTE = new class_2941<>("byte", String::valueOf);
    public static final class_2941<Integer> INTEGER = new class_2941<>("int", String::valueOf);
    public static final class_2941<String> STRING = new class_2941<>("string", s -> '"' + s + '"');
    public static final class_2941<Boolean> BOOLEAN = new class_2941<>("boolean", String::valueOf);
    public static final class_2941<class_2561> TEXT = new class_2941<>("text", TextMarkup::markup);
    public static final class_2941<Optional<class_2561>> OPTIONAL_TEXT =
            new class_2941<>("optional_text", o -> o.map(TextMarkup::markup).orElse("empty"));
    public static final class_2941<Vector3f> VECTOR3F =
            new class_2941<>("vector3f", v -> "(" + v.x + ", " + v.y + ", " + v.z + ")");
    public static final class_2941<class_4050> POSE = new class_2941<>("pose", class_4050::name);
    /** Villager data, held as a compound {type, profession, level}. */
    public static final class_2941<class_2487> VILLAGER_DATA = new class_2941<>("villager_data", String::valueOf);

    private final String name;
    private final Function<T, String> format;

    private class_2941(String name, Function<T, String> format) {
        this.name = name;
        this.format = format;
    }

    /** A value of this type as readable text. */
    public String format(T value) {
        return value == null ? "null" : format.apply(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
