// Stand-in for Minecraft's World (intermediary class_1937): the base of a server world, with its key and server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 {
    private final MinecraftServer server;
    private final class_5321<class_1937> key;

    protected class_1937(MinecraftServer server, class_5321<class_1937> key) {
        this.server = server;
        this.key = key;
    }

    /** The registry key, e.g. minecraft:overworld. */
    public class_5321<class_1937> method_27983() {
        return key;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public String toString() {
        return key.method_29177().toString();
    }
}
