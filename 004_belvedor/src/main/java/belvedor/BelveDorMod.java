/*
 * Hooks the mod into the server lifecycle: the config is loaded at initialization, and commands
 * are registered. The NPC and hologram stores load once the server starts, and are saved when it
 * stops, with queued actions cleared at that point. On every server tick the NPCs run before the
 * action runner, and the NPC manager is told when a player disconnects. State is held in statics
 * and reached through accessors. The server field is null before start and after stop, so callers
 * of server() and level() must handle null.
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
	public static final String MINECRAFT = "1.21.10";

	private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("belvedor");
	private static final NpcManager NPCS = new NpcManager(DIR.resolve("npcs.json"));
	private static final HologramManager HOLOGRAMS = new HologramManager(DIR.resolve("holograms.json"));
	/**
	 * This default keeps config() non-null even before onInitialize replaces it with the loaded
	 * file.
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
		// The server is stored before the stores load, so code run by load() can already reach
		// server() and level().
		ServerLifecycleEvents.SERVER_STARTED.register(s -> { server = s; NPCS.load(); HOLOGRAMS.load(); });
		ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
			NPCS.save();
			HOLOGRAMS.save();
			ActionRunner.clear();
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> server = null);
		ServerTickEvents.END_SERVER_TICK.register(s -> { NPCS.tick(s); ActionRunner.tick(s); });
		ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> NPCS.onDisconnect(handler.field_14140.method_5667()));
		LOGGER.info("NPCs Fabric {} for Minecraft {} loaded", VERSION, MINECRAFT);
	}

	/**
	 * Queued actions are cleared before the stores reload, so anything pending is dropped instead
	 * of running against the replaced data.
	 */
	public static void reload() {
		config = Config.load(DIR.resolve("config.json"));
		ActionRunner.clear();
		NPCS.load();
		HOLOGRAMS.load();
	}

	@Nullable
	public static MinecraftServer server() { return server; }
	public static NpcManager npcs() { return NPCS; }
	public static HologramManager holograms() { return HOLOGRAMS; }
	public static Config config() { return config; }

	@Nullable
	public static class_3218 level(String id) {
		if (server == null) return null;
		for (class_3218 level : server.method_3738()) {
			if (Compat.levelId(level).equals(id)) return level;
		}
		return null;
	}
}
