/*
 * Bootstraps the mod. On initialization it loads the config, registers the NPC and hologram
 * commands, and hooks server start, stop, tick and player-disconnect events. Through these hooks
 * the two managers load their JSON files when the server starts, save them while it stops, and
 * tick each server tick alongside ActionRunner. The static accessors give the rest of the code the
 * same manager instances, the current config and the running server. server() is null before
 * SERVER_STARTED and after SERVER_STOPPED, so level(...) returns null in those windows.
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

/**
 * Mod entry point: wires the NPC and hologram managers to the server lifecycle and exposes the
 * manager singletons. NPCs and holograms live in JSON files under {@code config/belvedor}.
 */
public class BelveDorMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("NPCs Fabric");
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static final String VERSION = "1.0.0";
    public static final String MINECRAFT = "1.21.1";

    /**
     * config.json and both data files sit in this directory; the managers get their paths at class
     * load but read nothing until load() runs.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("belvedor");

    private static final NpcManager NPCS = new NpcManager(DIR.resolve("npcs.json"));
    private static final HologramManager HOLOGRAMS = new HologramManager(DIR.resolve("holograms.json"));

    /**
     * Starts as a default Config so config() is not null before onInitialize replaces it.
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

        // server is assigned before the managers load; until this runs, server() is null and
        // level() finds nothing.
        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            server = started;
            NPCS.load();
            HOLOGRAMS.load();
        });
        // Saving runs on STOPPING while server is still set; pending action chains and click
        // blocks are then dropped so none outlive the server.
        ServerLifecycleEvents.SERVER_STOPPING.register(stopping -> {
            NPCS.save();
            HOLOGRAMS.save();
            ActionRunner.clear();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> server = null);

        // Every tick: update the NPCs and drive in-flight action scripts (waits/blocks).
        ServerTickEvents.END_SERVER_TICK.register(tickServer -> {
            // NPCs are ticked before ActionRunner within the same tick.
            NPCS.tick(tickServer);
            ActionRunner.tick(tickServer);
        });

        // Passes the leaving player's UUID to the NPC manager.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, disconnectServer) -> NPCS.onDisconnect(handler.field_14140.method_5667()));

        LOGGER.info("NPCs Fabric {} for Minecraft {} loaded", VERSION, MINECRAFT);
    }

    /** Re-reads config and data files. */
    public static void reload() {
        // Same loading steps as startup, but running chains and click blocks are cleared first,
        // before the managers reread their files.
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

    /** Resolves a saved dimension id (e.g. {@code "minecraft:overworld"}) to a live world. */
    @Nullable
    public static class_3218 level(String id) {
        // Linear scan that compares each world's id string from Compat.levelId with the saved id;
        // the match is exact and case-sensitive.
        if (server == null) {
            return null;
        }
        for (class_3218 level : server.method_3738()) {
            if (Compat.levelId(level).equals(id)) {
                return level;
            }
        }
        return null;
    }
}
