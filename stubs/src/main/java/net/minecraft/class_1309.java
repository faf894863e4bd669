// Stand-in for Minecraft's LivingEntity (intermediary class_1309): an entity that holds items; here the main hand.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    private class_1799 mainHand = class_1799.field_8037;

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** The item in the main hand (EMPTY when none). */
    public class_1799 method_6047() {
        return mainHand;
    }

    public void setMainHandStack(class_1799 stack) {
        mainHand = stack == null ? class_1799.field_8037 : stack;
    }
}
