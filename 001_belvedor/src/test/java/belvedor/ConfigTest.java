/*
 * Writes config.json, reloads with /npc reload, and checks each setting through what players see
 * or get: spawn packets for the visibility distance, chat replies for the permission and cooldown
 * messages, repeated clicks for the debounce, and rotate packets for the turn distance. The second
 * test checks the file written at start with every default, and that a partial file is completed
 * while a broken one is kept as typed.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 2: each key of config.json takes effect after /npc reload; a missing, empty or broken file gives the defaults. */
class ConfigTest extends HostTest {
    static final Path FILE = DIR.resolve("config.json");

    void config(String json) throws Exception {
        // Each call replaces the whole file, so keys left out take their default values, as the
        // later calls rely on.
        Files.writeString(FILE, json);
        steve("/npc reload");
    }

    static int bob() {
        // Looked up on each call, because a reload replaces Bob with a new object that has a new
        // id.
        return BelveDorMod.npcs().get("Bob").entityId();
    }

    @Test
    void eachKeyTakesEffect() throws Exception {
        host.line("join Alex 20 64 0");
        steve("/npc create Bob");
        // need_permission 4 stops the non-op Alex, who then gets the custom noPermissionMessage.
        steve("/npc action Bob right_click add need_permission 4");
        steve("/npc action Bob right_click add message hi");
        steve("/npc interaction_cooldown Bob 10");
        config("{\"visibilityDistance\": 10, \"turnToPlayerDistance\": 3, \"clickDebounceMillis\": 0,"
                + " \"noPermissionMessage\": \"<gold>Nope\", \"cooldownMessage\": \"<aqua>Wait {time}s\"}");
        run("Alex", "tick 10");
        // Alex at x 20 is outside the visibility distance of 10, so no spawn reaches him; after
        // moving to x 9 he is inside it.
        assertFalse(String.join("\n", packets("Alex")).contains("EntitySpawn"));
        host.line("move Alex 9 64 0");
        run("Alex", "tick 10");
        assertTrue(String.join("\n", packets("Alex")).contains("EntitySpawn"));
        // The <gold> tag does not appear in the text Alex receives, only "Nope".
        assertEquals(List.of("Nope"), run("Alex", "click Alex " + bob() + " right"));
        assertEquals(List.of("hi"), run("Steve", "click Steve " + bob() + " right"));
        // The 10 s cooldown has just started, so the remaining time reads 10.0, or 9.x if a little
        // time has passed.
        assertTrue(run("Steve", "click Steve " + bob() + " right").get(0).matches("Wait (10\\.0|9\\.\\d)s"));
        // A long debounce drops a repeat click without the cooldown message.
        config("{\"clickDebounceMillis\": 600000}");
        assertEquals(List.of("hi"), run("Steve", "click Steve " + bob() + " right"));
        // The second click within ten minutes is dropped without any reply.
        assertEquals(List.of(), run("Steve", "click Steve " + bob() + " right"));
        // The turn distance: Steve 2 blocks away is turned to, 4 blocks away is turned back once, then left alone.
        config("{\"turnToPlayerDistance\": 3}");
        steve("/npc turn_to_player Bob true");
        host.line("tick 10");
        // Steve at x 2 is inside the turn distance of 3; at x 4 he is outside it.
        run("Steve", "move Steve 2 62.4 0");
        host.line("tick 2");
        assertTrue(String.join("\n", packets("Steve")).contains("EntityRotate"));
        run("Steve", "move Steve 4 62.4 0");
        host.line("tick 2");
        assertTrue(String.join("\n", packets("Steve")).contains("EntityRotate"));
        // Clearing the recorded packets first shows that no further rotation is sent while Steve
        // stays out of range.
        host.clear("Steve");
        host.line("tick 4");
        assertFalse(String.join("\n", packets("Steve")).contains("EntityRotate"));
    }

    @Test
    void missingEmptyOrBrokenFileGivesDefaults() throws Exception {
        // The start wrote the missing file with every default.
        assertEquals(JsonParser.parseString("{\"visibilityDistance\":48,\"turnToPlayerDistance\":5,\"clickDebounceMillis\":150,"
                + "\"autosaveMinutes\":5,\"mineskinApiKey\":\"\",\"noPermissionMessage\":\"<red>You don't have permission to do that.</red>\","
                + "\"cooldownMessage\":\"<red>Please wait {time}s before interacting again.</red>\"}"), JsonParser.parseString(Files.readString(FILE)));
        // Kept to compare against after the empty-file reload.
        String defaults = Files.readString(FILE);
        steve("/npc create Bob");
        config("{\"visibilityDistance\": 10}");
        // A partial file is completed: the reload writes the missing keys back with their
        // defaults.
        assertTrue(Files.readString(FILE).contains("\"turnToPlayerDistance\": 5"));
        assertTrue(steve("/npc info Bob").contains(" Visibility distance: 10"));
        config("");
        // An empty file is rewritten with exactly the default text.
        assertEquals(defaults, Files.readString(FILE));
        assertTrue(steve("/npc info Bob").contains(" Visibility distance: 48"));
        config("{\"visibilityDistance\": 10}");
        config("{ broken");
        assertEquals("{ broken", Files.readString(FILE));
        // The broken file is left as it was, yet the setting falls back to the default 48 instead
        // of keeping the earlier 10.
        assertTrue(steve("/npc info Bob").contains(" Visibility distance: 48"));
    }
}
