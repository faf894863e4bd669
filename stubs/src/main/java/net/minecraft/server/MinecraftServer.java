// Stand-in for Minecraft's MinecraftServer: the server thread and its task queue, the three worlds,
// the player manager, the command manager, the console (whose messages are recorded and printed)
// and ticking.
package net.minecraft.server;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import standin.host.TextMarkup;

public class MinecraftServer implements Executor {
    /** Where the console source stands (the world spawn). */
    public static final class_243 SPAWN = new class_243(0, 64, 0);

    private final Thread thread = Thread.currentThread();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<String, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final class_2170 commandManager;
    private final class_5455.class_6890 registries = new class_5455.class_6890();
    private final List<class_2561> consoleMessages = new ArrayList<>();
    private final PrintStream out;

    /** A dedicated server whose thread is the calling thread; output goes to out. */
    public MinecraftServer(PrintStream out) {
        this.out = out;
        for (String id : List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end")) {
            worlds.put(id, new class_3218(this, class_5321.of(class_2960.of("minecraft:dimension"), class_2960.of(id))));
        }
        commandManager = new class_2170(class_2170.class_5364.DEDICATED);
    }

    /** isOnThread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** On the server thread the task runs now; from another thread it runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** getWorlds. */
    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    /** The world with this id ("minecraft:the_nether"), or null. */
    public class_3218 getWorld(String id) {
        return worlds.get(id);
    }

    /** getOverworld. */
    public class_3218 method_30002() {
        return worlds.get("minecraft:overworld");
    }

    /** getCommandSource: the console, level 4, named "Server". */
    public class_2168 method_3739() {
        return new class_2168(this, this::sendConsoleMessage, SPAWN, method_30002(), 4, "Server", null, false);
    }

    /** getCommandManager. */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getPlayerManager. */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getRegistryManager. */
    public class_5455.class_6890 method_30611() {
        return registries;
    }

    /** getCurrentPlayerCount. */
    public int method_3788() {
        return playerManager.method_14571().size();
    }

    /** getMaxPlayerCount. */
    public int method_3802() {
        return 20;
    }

    /**
     * One tick: the queued tasks (when none is queued, waits up to graceMillis for one), then
     * END_SERVER_TICK.
     */
    public void tick(long graceMillis) throws InterruptedException {
        Runnable task = graceMillis > 0 && tasks.isEmpty() ? tasks.poll(graceMillis, TimeUnit.MILLISECONDS) : tasks.poll();
        for (; task != null; task = tasks.poll()) {
            task.run();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Whether no task is queued for the next tick. */
    public boolean idle() {
        return tasks.isEmpty();
    }

    /** The console receives a message (recorded and printed). */
    public void sendConsoleMessage(class_2561 message) {
        consoleMessages.add(message);
        print("Server", TextMarkup.markup(message));
    }

    public List<class_2561> consoleMessages() {
        return consoleMessages;
    }

    /** Prints one line for a receiver: "[name] text". */
    public void print(String receiver, String text) {
        out.println("[" + receiver + "] " + text);
    }
}
