// Stand-in for Minecraft's DisplayEntity (intermediary class_8113) and its nested TextDisplayEntity (class_8123):
// the synced display fields the code sends (translation 11, scale 12, billboard 15; text 23, line width 24,
// background 25, text opacity 26, text flags 27).
package net.minecraft;

import org.joml.Vector3f;

public abstract class class_8113 extends class_1297 {
    private static final class_2940<Vector3f> field_42401 = new class_2940<>(11, class_2941.VECTOR3F);
    private static final class_2940<Vector3f> field_42402 = new class_2940<>(12, class_2941.VECTOR3F);
    private static final class_2940<Byte> field_42368 = new class_2940<>(15, class_2941.BYTE);

    protected class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
        // Only translation, scale and billboard are declared here, unlike Minecraft's
        // DisplayEntity, which also tracks interpolation, rotations, brightness, view range,
        // shadow, size and glow colour.
        method_5841().add(field_42401, new Vector3f());
        method_5841().add(field_42402, new Vector3f(1, 1, 1));
        method_5841().add(field_42368, (byte) 0);
    }

    /** Stand-in for DisplayEntity.TextDisplayEntity. */
    public static class class_8123 extends class_8113 {
        private static final class_2940<class_2561> field_42435 = new class_2940<>(23, class_2941.TEXT);
        private static final class_2940<Integer> field_42436 = new class_2940<>(24, class_2941.INTEGER);
        private static final class_2940<Integer> field_42437 = new class_2940<>(25, class_2941.INTEGER);
        private static final class_2940<Byte> TEXT_OPACITY = new class_2940<>(26, class_2941.BYTE);
        private static final class_2940<Byte> field_42439 = new class_2940<>(27, class_2941.BYTE);

        public class_8123(class_1299<?> type, class_1937 world) {
            super(type, world);
            method_5841().add(field_42435, class_2561.method_43470(""));
            method_5841().add(field_42436, 200);
            method_5841().add(field_42437, 0x40000000);
            method_5841().add(TEXT_OPACITY, (byte) -1);
            method_5841().add(field_42439, (byte) 0);
        }
    }
}
