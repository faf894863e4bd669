// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command (a
// player or the console), where, at which permission level, and where its feedback goes.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final Consumer<class_2561> output;
    private final class_243 position;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final class_3222 player;
    private final boolean silent;

    public class_2168(MinecraftServer server, Consumer<class_2561> output, class_243 position, class_3218 world,
                      int level, String name, class_3222 player, boolean silent) {
        this.server = server;
        this.output = output;
        this.position = position;
        this.world = world;
        this.level = level;
        this.name = name;
        this.player = player;
        this.silent = silent;
    }

    /** getPlayerOrThrow. */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new SimpleCommandExceptionType(
                    class_2561.method_43470("A player is required to run this command here")).create();
        }
        return player;
    }

    /** The player running the command, or null for the console. */
    public class_3222 getPlayer() {
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_243 getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    /** sendFeedback; broadcastToOps also tells the console what a player did. Nothing when silent. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (silent) {
            return;
        }
        class_2561 text = feedback.get();
        output.accept(text);
        // The admin echo goes only to the console here, and only when a player ran the command.
        // Minecraft's sendFeedback also sends it to other online operators, subject to game rules.
        // It also echoes sources that are not players, such as command blocks.
        if (broadcastToOps && player != null) {
            server.sendConsoleMessage(class_2561.method_43470("[" + name + ": ").method_10852(text)
                    .method_10852(class_2561.method_43470("]")).method_27692(class_124.field_1080)
                    .method_27692(class_124.field_1056));
        }
    }

    /** sendError: the message in red. Nothing when silent. */
    public void method_9213(class_2561 message) {
        if (!silent) {
            output.accept(class_2561.method_43470("").method_10852(message).method_27692(class_124.field_1061));
        }
    }

    /** withLevel. */
    public class_2168 method_9206(int level) {
        return level == this.level ? this : new class_2168(server, output, position, world, level, name, player, silent);
    }

    /** withSilent. */
    public class_2168 method_9217() {
        return silent ? this : new class_2168(server, output, position, world, level, name, player, true);
    }

    /** hasPermissionLevel. */
    public boolean method_9259(int level) {
        return this.level >= level;
    }
}
