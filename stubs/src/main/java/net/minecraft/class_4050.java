// Stand-in for Minecraft's EntityPose (intermediary class_4050). A class rather than a Java enum so that the
// constants keep the game's run-time names (name()/valueOf give "STANDING", "CROUCHING", ...) while the code refers
// to them by their intermediary field names. The protocol id is the ordinal.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_4050 {
    private static final Map<String, class_4050> BY_NAME = new LinkedHashMap<>();

    public static final class_4050 field_18076 = new class_4050("STANDING");
    public static final class_4050 field_18077 = new class_4050("FALL_FLYING");
    public static final class_4050 field_18078 = new class_4050("SLEEPING");
    public static final class_4050 field_18079 = new class_4050("SWIMMING");
    public static final class_4050 field_18080 = new class_4050("SPIN_ATTACK");
    public static final class_4050 field_18081 = new class_4050("CROUCHING");
    public static final class_4050 field_30095 = new class_4050("LONG_JUMPING");
    public static final class_4050 field_18082 = new class_4050("DYING");
    public static final class_4050 field_37422 = new class_4050("CROAKING");
    public static final class_4050 field_37423 = new class_4050("USING_TONGUE");
    public static final class_4050 field_40118 = new class_4050("SITTING");
    public static final class_4050 field_38097 = new class_4050("ROARING");
    public static final class_4050 field_38098 = new class_4050("SNIFFING");
    public static final class_4050 field_38099 = new class_4050("EMERGING");
    public static final class_4050 field_38100 = new class_4050("DIGGING");
    public static final class_4050 field_47246 = new class_4050("SLIDING");
    public static final class_4050 field_47247 = new class_4050("SHOOTING");
    public static final class_4050 field_47248 = new class_4050("INHALING");

    private final String name;
    private final int ordinal;

    private class_4050(String name) {
        this.name = name;
        this.ordinal = BY_NAME.size();
        BY_NAME.put(name, this);
    }

    public static class_4050[] values() {
        return BY_NAME.values().toArray(new class_4050[0]);
    }

    /** As Enum.valueOf: the constant with exactly this name, IllegalArgumentException otherwise. */
    public static class_4050 valueOf(String name) {
        class_4050 pose = BY_NAME.get(name);
        if (pose == null) {
            throw new IllegalArgumentException("No enum constant net.minecraft.class_4050." + name);
        }
        return pose;
    }

    public String name() {
        return name;
    }

    public int ordinal() {
        return ordinal;
    }

    @Override
    public String toString() {
        return name;
    }
}
