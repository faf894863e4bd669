package belvedor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

/** The mod's JSON config. Missing keys fall back to these defaults. */
public class Config {
    /**
     * With HTML escaping disabled, the MiniMessage tags in the message defaults are written as
     * literal angle brackets, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Render distance in blocks for keeping a hologram/NPC revealed to a player. */
    public int visibilityDistance = 48;
    /** Blocks within which an NPC turns to face players. */
    public int turnToPlayerDistance = 5;
    /** Milliseconds a player is blocked from interacting with the same NPC again (anti accidental double-fire). */
    public long clickDebounceMillis = 150;
    /** Minutes between autosaves. */
    public int autosaveMinutes = 5;
    /** MineSkin API key. */
    public String mineskinApiKey = "";

    /** Message (MiniMessage) shown when a player lacks the permission for an NPC/command. */
    public String noPermissionMessage = "<red>You don't have permission to do that.</red>";
    /** Message (MiniMessage) shown when a player clicks an NPC too soon after the last click. */
    public String cooldownMessage = "<red>Please wait {time}s before interacting again.</red>";

    /**
     * The config is always written back after reading, so keys added since the file was written
     * appear with their defaults. A broken file falls back to defaults. If only the write fails,
     * the values already read are still returned.
     */
    public static Config load(Path file) {
        Config config = new Config();
        try {
            if (Files.exists(file)) {
                config = GSON.fromJson(Files.readString(file), Config.class);
            }
            // Gson returns null for an empty file.
            if (config == null) {
                config = new Config();
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(config));
        } catch (Exception e) {
            BelveDorMod.LOGGER.error("Could not read {}, using defaults", file, e);
        }
        return config;
    }
}
