// Stand-in for Minecraft's EntityAttributes (intermediary class_5134): the scale attribute the code sends.
package net.minecraft;

public final class class_5134 {
    /** minecraft:scale, default 1. */
    public static final class_6880<class_1320> field_47760 = new class_6880<>(class_2960.of("minecraft:scale"), new class_1320(1.0));

    private class_5134() {
    }
}
