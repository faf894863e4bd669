// Stand-in for Minecraft's DefaultAttributeRegistry (intermediary class_5135): which entity types have default
// attributes (the living ones).
package net.minecraft;

public final class class_5135 {
    private class_5135() {
    }

    public static boolean method_26875(class_1299<?> type) {
        return type.hasDefaultAttributes();
    }
}
