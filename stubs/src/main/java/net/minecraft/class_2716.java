// Stand-in for Minecraft's EntitiesDestroyS2CPacket (intermediary class_2716): removes entities
// from a client.
package net.minecraft;

import java.util.Arrays;

public class class_2716 implements class_2596<Object> {
    private final int[] ids;

    public class_2716(int... ids) {
        this.ids = ids.clone();
    }

    @Override
    public String toString() {
        return "EntitiesDestroy[ids=" + Arrays.toString(ids) + "]";
    }
}
