/*
 * Sets up the mod by loading its config, registering the NPC and hologram commands, and connecting
 * server lifecycle, tick and disconnect events to the two static managers and ActionRunner. Both
 * managers are built at class load from JSON paths under the config folder. They are loaded when
 * the server starts and saved when it begins stopping. The server reference is kept only from
 * SERVER_STARTED until SERVER_STOPPED, so server() and level() return null outside that window.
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

/** Entry point: wires up managers, commands, lifecycle, and exposes a global state access point. */
public class BelveDorMod implements ModInitializer {
   public static final Logger LOGGER = LoggerFactory.getLogger("NPCs Fabric");
   public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

   public static final String VERSION = "1.0.0";
   /** The Minecraft version this build is intended for. */
   public static final String MINECRAFT = "1.21.4";

   /**
    * Config, NPC and hologram files all resolve under this one subfolder of the loader's config
    * directory.
    */
   private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("belvedor");
   private static final NpcManager NPCS = new NpcManager(DIR.resolve("npcs.json"));
   private static final HologramManager HOLOGRAMS = new HologramManager(DIR.resolve("holograms.json"));

   /**
    * A default instance so config() returns a value before onInitialize loads the file.
    */
   private static Config config = new Config();
   private static MinecraftServer server;

   @Override
   public void onInitialize() {
      // The config is loaded at mod init, before any server exists, unlike the NPC and hologram
      // data.
      config = Config.load(DIR.resolve("config.json"));

      CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
         NpcCommand.register(dispatcher, registries);
         HologramCommand.register(dispatcher);
      });

      ServerLifecycleEvents.SERVER_STARTED.register(minecraftServer -> {
         // The server is assigned before the loads, so server() already returns it while they run.
         server = minecraftServer;
         NPCS.load();
         HOLOGRAMS.load();
      });
      ServerLifecycleEvents.SERVER_STOPPING.register(minecraftServer -> {
         // Saving runs at SERVER_STOPPING, while the server is still up, and before ActionRunner
         // is cleared.
         NPCS.save();
         HOLOGRAMS.save();
         ActionRunner.clear();
      });
      ServerLifecycleEvents.SERVER_STOPPED.register(minecraftServer -> server = null);

      ServerTickEvents.END_SERVER_TICK.register(minecraftServer -> {
         // On each tick, NPCs are updated before ActionRunner runs.
         NPCS.tick(minecraftServer);
         ActionRunner.tick(minecraftServer);
      });

      ServerPlayConnectionEvents.DISCONNECT.register((handler, minecraftServer) ->
            NPCS.onDisconnect(handler.field_14140.method_5667()));

      LOGGER.info("NPCs Fabric {} for Minecraft {} loaded", VERSION, MINECRAFT);
   }

   /**
    * Unlike shutdown, nothing is saved before the files are re-read, and commands are not
    * registered again.
    */
   public static void reload() {
      config = Config.load(DIR.resolve("config.json"));
      ActionRunner.clear();
      NPCS.load();
      HOLOGRAMS.load();
   }

   @Nullable public static MinecraftServer server() { return server; }
   public static NpcManager npcs() { return NPCS; }
   public static HologramManager holograms() { return HOLOGRAMS; }
   public static Config config() { return config; }

   /** Finds a world by the stored identifier (any dimension). */
   @Nullable
   public static class_3218 level(String id) {
      // Null before SERVER_STARTED and after SERVER_STOPPED.
      if (server == null) return null;
      for (class_3218 level : server.method_3738()) {
         // Exact string match, so a stored id must equal Compat.levelId's output character for
         // character; the first matching world is returned.
         if (Compat.levelId(level).equals(id)) return level;
      }
      return null;
   }
}
