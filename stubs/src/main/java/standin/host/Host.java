// Stand-in for the host of the mod (Fabric Loader inside a dedicated Minecraft server): starts the
// mods and the stand-in server, and runs the console grammar (join, chat, commands, move, click,
// complete, tick, leave, stop); also the programmatic API the tests use.
package standin.host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.PrintStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2824;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;
import standin.loader.Launch;
import standin.skins.SkinServices;

public final class Host {
    /** How long the first tick of a "tick" line waits for off-thread work (e.g. a skin fetch). */
    public static final long GRACE_MILLIS = 300;
    private static final Pattern SAYS = Pattern.compile("(\\w+): (.*)", Pattern.DOTALL);

    private final PrintStream out;
    private final MinecraftServer server;
    private boolean stopped;

    private Host(PrintStream out) {
        this.out = out;
        this.server = new MinecraftServer(out);
    }

    /**
     * Starts the skin services (pointing the mod's skin settings at them unless set), the mods,
     * and a server whose thread is the calling thread: commands registered, SERVER_STARTED fired.
     */
    public static Host start(PrintStream out) {
        String base = SkinServices.start();
        for (String key : List.of("belvedor.mojangApi", "belvedor.sessionServer", "belvedor.mineskinApi")) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, base);
            }
        }
        Launch.initMods();
        Host host = new Host(out);
        CommandRegistrationCallback.EVENT.invoker().register(host.dispatcher(), new class_7157(),
                class_2170.class_5364.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server);
        return host;
    }

    // ---------------------------------------------------------------- console grammar

    /** Runs one console line. */
    public void line(String line) {
        line = line.replace("\r", "");
        if (stopped) {
            note("The server has stopped");
            return;
        }
        String[] w = line.strip().split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 4 ? d(w[2]) : 0, w.length > 4 ? d(w[3]) : 64,
                        w.length > 4 ? d(w[4]) : 0, w.length > 5 ? w[5] : "minecraft:overworld");
                case "move" -> move(w[1], d(w[2]), d(w[3]), d(w[4]), w.length > 5 ? w[5] : null);
                case "click" -> click(w[1], Integer.parseInt(w[2]), w[3]);
                case "complete" -> complete(line.stripLeading().substring(8).stripLeading());
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "leave" -> leave(w[1]);
                case "stop" -> stop();
                default -> {
                    Matcher m = SAYS.matcher(line.strip());
                    if (m.matches() && !line.strip().startsWith("/")) {
                        say(m.group(1), m.group(2));
                    } else {
                        command(server.method_3739(), line.strip());
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            note("Cannot read: " + line.strip() + " (" + e.getMessage() + ")");
        }
    }

    private static double d(String number) {
        return Double.parseDouble(number);
    }

    /** A stand-in client connects at level 0, with a profile carrying a textures property for its name. */
    public class_3222 join(String name, double x, double y, double z, String worldId) {
        class_3218 world = world(worldId);
        if (world == null) {
            return null;
        }
        if (player(name) != null) {
            note(name + " is already online");
            return null;
        }
        UUID id = SkinServices.uuidFor(name);
        GameProfile profile = new GameProfile(id, name);
        profile.getProperties().put("textures", SkinServices.textures(id, name));
        class_3222 player = new class_3222(server, world, profile);
        player.move(world, x, y, z, 0, 0);
        server.method_3760().add(player);
        note(name + " joined (" + id + ") at (" + x + ", " + y + ", " + z + ") in " + world);
        return player;
    }

    /** "Steve: /command" runs a command as the player, "Steve: text" is chat. */
    public void say(String name, String text) {
        class_3222 player = online(name);
        if (player == null) {
            return;
        }
        if (text.startsWith("/")) {
            command(player.method_5671(), text);
        } else {
            server.method_3760().broadcast(class_2561.method_43470("<" + player.method_5820() + "> " + text));
        }
    }

    /** Runs a command (with or without "/") as a source. */
    public void command(class_2168 source, String command) {
        server.method_3734().method_44252(source, command);
    }

    /** The client moves; a world id (or null to stay) moves it into that world. */
    public void move(String name, double x, double y, double z, String worldId) {
        class_3222 player = online(name);
        class_3218 world = worldId == null || player == null ? null : world(worldId);
        if (player != null && (worldId == null || world != null)) {
            player.move(world != null ? world : player.method_51469(), x, y, z, player.method_36454(),
                    player.method_36455());
        }
    }

    /** The client attacks (left) or uses with the main hand (right) the entity with that id. */
    public void click(String name, int entityId, String button) {
        class_3222 player = online(name);
        boolean left = button.equalsIgnoreCase("left");
        if (!left && !button.equalsIgnoreCase("right")) {
            note("Click with left or right, not " + button);
        } else if (player != null) {
            player.field_13987.method_12062(left ? class_2824.attack(entityId)
                    : class_2824.interact(entityId, class_1268.field_5808));
        }
    }

    /** "[Steve:] partial command": prints and returns the suggestions at the end of the input. */
    public List<String> complete(String input) {
        Matcher m = SAYS.matcher(input);
        class_2168 source = server.method_3739();
        if (m.matches()) {
            class_3222 player = online(m.group(1));
            if (player == null) {
                return List.of();
            }
            source = player.method_5671();
            input = m.group(2);
        }
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        List<String> list = dispatcher().getCompletionSuggestions(dispatcher().parse(input, source)).join()
                .getList().stream().map(Suggestion::getText).toList();
        note(list.isEmpty() ? "No suggestions" : "Suggestions: " + String.join(", ", list));
        return list;
    }

    /**
     * n server ticks; the first waits up to GRACE_MILLIS for off-thread work when none is queued,
     * longer (up to 5 s) while the skin services are answering (a first fetch in a cold JVM).
     */
    public void tick(int n) {
        try {
            long start = System.currentTimeMillis();
            for (long t = 0; n > 0 && server.idle() && t < 5000
                    && (t < GRACE_MILLIS || SkinServices.busy(GRACE_MILLIS)); t = System.currentTimeMillis() - start) {
                Thread.sleep(10);
            }
            for (int i = 0; i < n; i++) {
                server.tick(0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The player's connection closes: DISCONNECT fires and the player is removed. */
    public void leave(String name) {
        class_3222 player = online(name);
        if (player != null) {
            disconnect(player);
            note(player.method_5820() + " left");
        }
    }

    private void disconnect(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        server.method_3760().remove(player);
    }

    /** SERVER_STOPPING, the players disconnect, SERVER_STOPPED. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (class_3222 player : List.copyOf(server.method_3760().method_14571())) {
            disconnect(player);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        note("Server stopped");
    }

    // ---------------------------------------------------------------- helpers

    public boolean stopped() {
        return stopped;
    }

    public MinecraftServer server() {
        return server;
    }

    public CommandDispatcher<class_2168> dispatcher() {
        return server.method_3734().getDispatcher();
    }

    /** The online player with this name (any case), or null. */
    public class_3222 player(String name) {
        return server.method_3760().getPlayer(name);
    }

    public List<class_2561> messages(String name) {
        return player(name).messages();
    }

    public List<class_2596<?>> packets(String name) {
        return player(name).field_13987.packets();
    }

    /** Forgets the messages and packets a player received so far. */
    public void clear(String name) {
        messages(name).clear();
        packets(name).clear();
    }

    public List<class_2561> consoleMessages() {
        return server.consoleMessages();
    }

    private class_3222 online(String name) {
        class_3222 player = player(name);
        if (player == null) {
            note("Unknown player " + name);
        }
        return player;
    }

    private class_3218 world(String id) {
        class_3218 world = server.getWorld(id.contains(":") ? id : "minecraft:" + id);
        if (world == null) {
            note("Unknown world " + id);
        }
        return world;
    }

    private void note(String text) {
        out.println("* " + text);
    }
}
