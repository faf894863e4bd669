/*
 * Checks the periodic save of npcs.json set by autosaveMinutes: a change whose save failed is
 * written at the next interval, a store with nothing pending writes nothing, and 0 turns autosave
 * off. renameUnsaved makes a change unsaved by putting a directory where the save's temp file
 * goes, so that write fails, and removes it afterwards.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AutosaveTest extends HostTest {
    private static final Path TMP = DIR.resolve("npcs.json.tmp");

    /** Renames while the save's temp file is blocked by a folder, so the change stays unsaved. */
    private void renameUnsaved(String from, String to) throws Exception {
        // The child folder makes TMP a non-empty directory, and it has to be deleted before TMP
        // because Files.delete refuses a non-empty directory.
        Files.createDirectories(TMP.resolve("x"));
        steve("/npc rename " + from + " " + to);
        Files.delete(TMP.resolve("x"));
        Files.delete(TMP);
    }

    private String saved() throws Exception {
        return json("npcs.json").get(0).getAsJsonObject().get("name").getAsString();
    }

    /** Ticks until npcs.json names the NPC (at most limit ticks); returns how many it took. */
    private int ticksUntilSaved(String name, int limit) throws Exception {
        // One loop pass is one server tick; at 20 ticks per second, autosaveMinutes 1 is 1200
        // ticks.
        for (int i = 1; i <= limit; i++) {
            host.server().tick(0);
            if (saved().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void unsavedChangesAreSavedEveryAutosaveMinutes() throws Exception {
        Files.writeString(DIR.resolve("config.json"), "{\"autosaveMinutes\": 1}");
        steve("/npc reload");
        steve("/npc create Bob");
        renameUnsaved("Bob", "Rob");
        assertEquals("Bob", saved());
        int first = ticksUntilSaved("Rob", 1200);
        // Only an upper bound is checked for the first save.
        assertFalse(first < 0, "not saved within 1200 ticks");
        renameUnsaved("Rob", "Tom");
        // The second save must come exactly one full interval after the first, 1200 ticks.
        assertEquals(1200, ticksUntilSaved("Tom", 1300));
    }

    @Test
    void nothingIsSavedWhenCleanOrWithAutosaveOff() throws Exception {
        Files.writeString(DIR.resolve("config.json"), "{\"autosaveMinutes\": 1}");
        steve("/npc reload");
        steve("/npc create Bob");
        // saved at once, so clean: a deleted file is not written again
        Files.delete(DIR.resolve("npcs.json"));
        // A whole minute passes with no pending change, and the deleted file is not written again.
        host.line("tick 1200");
        assertFalse(Files.exists(DIR.resolve("npcs.json")));
        Files.writeString(DIR.resolve("config.json"), "{\"autosaveMinutes\": 0}");
        steve("/npc reload");
        steve("/npc create Ann");
        renameUnsaved("Ann", "Rob");
        // With autosave off, even two minutes leave the failed rename unsaved.
        host.line("tick 2400");
        assertEquals("Ann", json("npcs.json").get(0).getAsJsonObject().get("name").getAsString());
    }
}
