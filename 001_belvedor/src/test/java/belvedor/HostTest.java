package belvedor;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.host.Host;
import standin.host.TextMarkup;

/**
 * Starts the stand-in server for each test as the start does (entrypoint, mixins, commands,
 * SERVER_STARTED) over empty data files and the default config, with Steve joined and opped.
 */
abstract class HostTest {
    static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("belvedor");

    Host host;

    @BeforeEach
    void startServer() throws IOException {
        Files.createDirectories(DIR);
        for (String file : List.of("npcs.json", "holograms.json", "config.json", "npcs.json.broken", "holograms.json.broken")) {
            Files.deleteIfExists(DIR.resolve(file));
        }
        host = Host.start(new PrintStream(OutputStream.nullOutputStream()));
        host.line("npc reload");
        host.line("join Steve 0 64 0");
        host.line("op Steve");
    }

    @AfterEach
    void stopServer() {
        host.stop();
    }

    /** Runs one console line and returns what the player got meanwhile, each message as plain text. */
    List<String> run(String player, String line) {
        host.clear(player);
        host.line(line);
        return said(player);
    }

    /** Steve types a command. */
    List<String> steve(String command) {
        return run("Steve", "Steve: " + command);
    }

    List<String> said(String player) {
        return host.messages(player).stream().map(class_2561::getString).toList();
    }

    /** The messages as the console prints them, colours and decorations marked. */
    List<String> marked(String player) {
        return host.messages(player).stream().map(TextMarkup::markup).toList();
    }

    List<String> packets(String player) {
        return host.packets(player).stream().map(Object::toString).toList();
    }

    static String last(List<String> lines) {
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    static JsonArray json(String file) throws IOException {
        return JsonParser.parseString(Files.readString(DIR.resolve(file))).getAsJsonArray();
    }
}
