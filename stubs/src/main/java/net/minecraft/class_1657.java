// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): a living entity with a game profile and the
// synced skin-layer byte (index 17).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    protected static final class_2940<Byte> field_7518 = new class_2940<>(17, class_2941.BYTE);

    private final GameProfile profile;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        this.uuid = profile.getId();
        method_5841().add(field_7518, (byte) 0);
    }

    public GameProfile method_7334() {
        return profile;
    }

    /** Players are known on the scoreboard by their profile name. */
    @Override
    public String method_5820() {
        return profile.getName();
    }
}
