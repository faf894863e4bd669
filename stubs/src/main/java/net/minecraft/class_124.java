// Stand-in for Minecraft's Formatting (intermediary class_124): the 16 named colours, the decorations and RESET,
// with their legacy codes.
package net.minecraft;

import java.util.Locale;

public enum class_124 {
    field_1074("black", '0', 0x000000),
    field_1058("dark_blue", '1', 0x0000AA),
    field_1077("dark_green", '2', 0x00AA00),
    field_1062("dark_aqua", '3', 0x00AAAA),
    field_1079("dark_red", '4', 0xAA0000),
    field_1064("dark_purple", '5', 0xAA00AA),
    field_1065("gold", '6', 0xFFAA00),
    field_1080("gray", '7', 0xAAAAAA),
    field_1063("dark_gray", '8', 0x555555),
    field_1078("blue", '9', 0x5555FF),
    field_1060("green", 'a', 0x55FF55),
    field_1075("aqua", 'b', 0x55FFFF),
    field_1061("red", 'c', 0xFF5555),
    field_1076("light_purple", 'd', 0xFF55FF),
    field_1054("yellow", 'e', 0xFFFF55),
    field_1068("white", 'f', 0xFFFFFF),
    field_1051("obfuscated", 'k', null),
    field_1067("bold", 'l', null),
    field_1055("strikethrough", 'm', null),
    field_1073("underline", 'n', null),
    field_1056("italic", 'o', null),
    field_1070("reset", 'r', null);

    private final String name;
    private final char code;
    private final Integer color;

    class_124(String name, char code, Integer color) {
        this.name = name;
        this.code = code;
        this.color = color;
    }

    private static String sanitize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    }

    /** By name, ignoring case and non-letters ("DARK_GRAY", "darkgray"); null for null or unknown. */
    public static class_124 method_533(String name) {
        if (name == null) {
            return null;
        }
        String key = sanitize(name);
        for (class_124 f : values()) {
            if (sanitize(f.name).equals(key)) {
                return f;
            }
        }
        return null;
    }

    /** By legacy code character (case-insensitive); null when no formatting has it. */
    public static class_124 method_544(char code) {
        char c = Character.toLowerCase(code);
        for (class_124 f : values()) {
            if (f.code == c) {
                return f;
            }
        }
        return null;
    }

    public String method_537() {
        return name;
    }

    public boolean method_543() {
        return color != null;
    }

    /** The RGB colour, or null for decorations and RESET. */
    public Integer method_532() {
        return color;
    }

    @Override
    public String toString() {
        return name;
    }
}
