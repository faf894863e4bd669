/*
 * Checks the mod across a whole server life, starting each time from HostTest's setup with empty
 * files and an opped player. The first test stops the host and checks that both JSON files are
 * written on stop. The second edits the saved file between two starts, which proves the file is
 * read at start. The third loads partly invalid files and checks that autosave leaves them alone
 * and that their text is copied aside on stop.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class LifecycleTest extends HostTest {
    @Test
    void startRegistersCommandsAndStopSavesBothFiles() throws Exception {
        assertTrue(last(steve("/npc version")).contains("on Minecraft " + BelveDorMod.MINECRAFT));
        steve("/npc create Bob");
        steve("/holo create Sign Hello");
        host.stop();
        assertEquals("Bob", json("npcs.json").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Sign", json("holograms.json").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void startLoadsTheFileTicksShowNpcsAndLeaversAreForgotten() throws Exception {
        steve("/npc create Bob");
        host.stop();
        // Renaming the NPC inside the file shows in the list below only if the second start loads
        // npcs.json itself.
        Files.writeString(DIR.resolve("npcs.json"), Files.readString(DIR.resolve("npcs.json")).replace("\"Bob\"", "\"Rob\""));
        // A fresh host has no players, so the join and op must be repeated here; the setup's npc
        // reload is left out because the start alone must load the file.
        host = Host.start(new PrintStream(OutputStream.nullOutputStream()));
        host.line("join Steve 0 64 0");
        host.line("op Steve");
        assertEquals("NPCs »  - Rob player, overworld 0.0 64.0 0.0", last(steve("/npc list")));
        run("Steve", "tick 10");
        // Ten ticks are enough for the first packet the player gets to be the NPC's team being
        // added.
        assertTrue(packets("Steve").get(0).startsWith("Team[name=fnpc") && packets("Steve").get(0).contains(", add,"));
        host.line("leave Steve");
        host.line("join Steve 0 64 0");
        run("Steve", "tick 10");
        assertTrue(packets("Steve").get(0).contains(", add,"), "a player who left gets the team anew");
    }

    @Test
    void aFileThatFailsToLoadIsKeptAndNotAutosaved() throws Exception {
        // Each array holds one entry with a name and one without, so the whole load fails while
        // Bob can still be read.
        String npcs = "[{\"name\": \"Bob\"}, {\"type\": \"minecraft:pig\"}]";
        String holograms = "[{\"name\": \"Sign\"}, {\"lines\": [\"Hi\"]}]";
        // A one-minute autosave interval means the 1200 ticks below (60 seconds at 20 ticks a
        // second) reach an autosave.
        Files.writeString(DIR.resolve("config.json"), "{\"autosaveMinutes\": 1}");
        Files.writeString(DIR.resolve("npcs.json"), npcs);
        Files.writeString(DIR.resolve("holograms.json"), holograms);
        steve("/npc reload");
        host.line("tick 1200");
        assertEquals(npcs, Files.readString(DIR.resolve("npcs.json")), "a failed load is not autosaved");
        host.stop();
        // Stop still writes the file, with the loaded Bob first, while the original text survives
        // in the .broken copy.
        assertEquals("Bob", json("npcs.json").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(npcs, Files.readString(DIR.resolve("npcs.json.broken")));
        assertEquals(holograms, Files.readString(DIR.resolve("holograms.json.broken")));
    }
}
