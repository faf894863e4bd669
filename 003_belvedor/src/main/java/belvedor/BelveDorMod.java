/*
 * Hooks the mod into the Fabric server lifecycle. At init it loads the config and registers the
 * NPC and hologram commands. NPC and hologram data load when the server starts and are saved when
 * it stops, and NPCs then ActionRunner are ticked at the end of every server tick. The managers
 * and config are static and shared through the accessors below. server is set only from
 * SERVER_STARTED to SERVER_STOPPED, so server() and level() return null outside that window.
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
    public static final String MINECRAFT = "1.21.3";

    /**
     * All three data files sit in this one folder under the Fabric config directory. The managers
     * get only their file path here, and their data is read later by load().
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("belvedor");
    private static final NpcManager NPCS = new NpcManager(DIR.resolve("npcs.json"));
    private static final HologramManager HOLOGRAMS = new HologramManager(DIR.resolve("holograms.json"));

    private static Config config = new Config();
    private static MinecraftServer server;

    @Override
    public void onInitialize() {
        // config keeps the default new Config() until this replaces it, so any read before
        // onInitialize sees defaults.
        config = Config.load(DIR.resolve("config.json"));

        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            NpcCommand.register(dispatcher, registries);
            HologramCommand.register(dispatcher);
        });

        // server is assigned before the loads, so code run during loading can already reach it
        // through server().
        ServerLifecycleEvents.SERVER_STARTED.register(s -> { server = s; NPCS.load(); HOLOGRAMS.load(); });
        // Data is saved while the server still exists. ActionRunner is cleared so no pending or
        // blocked run carries into a later start.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> { NPCS.save(); HOLOGRAMS.save(); ActionRunner.clear(); });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> server = null);

        ServerTickEvents.END_SERVER_TICK.register(s -> {
            NPCS.tick(s);
            ActionRunner.tick(s);
        });

        // Passes the disconnecting handler's id to the NPC manager, which handles per-player state
        // in onDisconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> NPCS.onDisconnect(handler.field_14140.method_5667()));

        LOGGER.info("NPCs Fabric {} for Minecraft {} loaded", VERSION, MINECRAFT);
    }

    public static void reload() {
        config = Config.load(DIR.resolve("config.json"));
        // Pending and blocked runs are dropped before NPC data is reloaded, so none from before
        // the reload keeps stepping.
        ActionRunner.clear();
        NPCS.load();
        HOLOGRAMS.load();
    }

    @Nullable
    public static MinecraftServer server() { return server; }

    public static NpcManager npcs() { return NPCS; }
    public static HologramManager holograms() { return HOLOGRAMS; }
    public static Config config() { return config; }

    /** Finds a loaded level by id, or null if none matches or no server is running. */
    @Nullable
    public static class_3218 level(String id) {
        // Matches by Compat.levelId's string form, so ids must be given in that exact format.
        if (server == null) return null;
        for (class_3218 level : server.method_3738())
            if (Compat.levelId(level).equals(id)) return level;
        return null;
    }
}
