// Stand-in for Minecraft's ServerWorld (intermediary class_3218): one of the server's dimensions.
package net.minecraft;

import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(server, key);
    }

    /** The players currently in this world. */
    public List<class_3222> players() {
        return method_8503().method_3760().method_14571().stream().filter(p -> p.method_51469() == this).toList();
    }

    @Override
    public String toString() {
        return method_27983().method_29177().toString();
    }
}
