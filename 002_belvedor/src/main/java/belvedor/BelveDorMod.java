/*
 * Wires the mod into the Fabric server lifecycle: at initialization it loads the config and
 * registers command, startup, shutdown, tick and disconnect callbacks. The NPC and hologram
 * managers are built once, with fixed files under the config directory. Their data is loaded when
 * the server starts and saved while it stops, so it lasts across restarts. The static server field
 * is set only between SERVER_STARTED and SERVER_STOPPED, and level() returns null outside that
 * window. Other classes reach this shared state through the static accessors.
 */
package belvedor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import belvedor.action.ActionRunner;
import belvedor.command.HologramCommand;
import belvedor.command.NpcCommand;
import belvedor.hologram.HologramManager;
import belvedor.npc.NpcManager;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelveDorMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("NPCs Fabric");
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static final String VERSION = "1.0.0";
    public static final String MINECRAFT = "1.21.5";

    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("belvedor");
    private static final NpcManager NPCS = new NpcManager(DIR.resolve("npcs.json"));
    private static final HologramManager HOLOGRAMS = new HologramManager(DIR.resolve("holograms.json"));
    /**
     * Starts as a default instance so config() has a value before onInitialize loads the file;
     * onInitialize and reload() replace it.
     */
    private static Config config = new Config();
    private static MinecraftServer server;

    @Override
    public void onInitialize() {
        config = Config.load(DIR.resolve("config.json"));

        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            NpcCommand.register(dispatcher, registries);
            HologramCommand.register(dispatcher);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            NPCS.load();
            HOLOGRAMS.load();
        });
        // Saving runs in SERVER_STOPPING, before SERVER_STOPPED clears the server reference, and
        // ActionRunner is cleared after both managers are saved.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            NPCS.save();
            HOLOGRAMS.save();
            ActionRunner.clear();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> server = null);

        // Runs at the end of every server tick, with NPCs ticked before ActionRunner.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            NPCS.tick(s);
            ActionRunner.tick(s);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) ->
                NPCS.onDisconnect(handler.field_14140.method_5667()));

        LOGGER.info("NPCs Fabric {} for Minecraft {} loaded", VERSION, MINECRAFT);
    }

    /** Reload both config and data from disk. */
    public static void reload() {
        // Reloads without saving first, so unsaved in-memory NPC and hologram changes are replaced
        // by what is on disk; ActionRunner is cleared before the data is reloaded.
        config = Config.load(DIR.resolve("config.json"));
        ActionRunner.clear();
        NPCS.load();
        HOLOGRAMS.load();
    }

    @Nullable
    public static MinecraftServer server() {
        return server;
    }

    public static NpcManager npcs() {
        return NPCS;
    }

    public static HologramManager holograms() {
        return HOLOGRAMS;
    }

    public static Config config() {
        return config;
    }

    /** Resolve a stored world id to a loaded level, or null if that world is not loaded. */
    @Nullable
    public static class_3218 level(String id) {
        // Before startup or after shutdown there is no server, so every id resolves to null.
        if (server == null) {
            return null;
        }
        // Scans the server's levels in order and returns the first whose Compat.levelId string
        // equals id; an id that matches none returns null.
        for (class_3218 level : server.method_3738()) {
            if (Compat.levelId(level).equals(id)) {
                return level;
            }
        }
        return null;
    }

}
