/*
 * Checks tab completion for the /npc and /holo command trees by asking host.complete for the
 * suggestions after a partial line typed as Steve. Where the full list is known it is compared
 * exactly and in the order returned; where it comes from a large registry (entity types,
 * professions, colors, items, glow colors) only a few members are checked to be present.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompletionTest extends HostTest {
    private List<String> complete(String partial) {
        // The text before the colon names the player the completion is asked for.
        return host.complete("Steve: " + partial);
    }

    private void completes(String partial, String... expected) {
        // The partial line is the failure message, so a failing case names the input that broke.
        assertEquals(List.of(expected), complete(partial), partial);
    }

    @Test
    void npcArgumentsAreSuggested() {
        host.line("join Alex 1 64 1");
        steve("/npc create Bob");
        steve("/npc create Bella zombie");
        assertTrue(complete("/npc ").containsAll(List.of("action", "attribute", "create", "equipment", "move_to", "skin")));
        // Only the subcommands starting with "re" remain, in alphabetical order.
        completes("/npc re", "reload", "remove", "rename");
        // NPC names come from the NPCs that exist, Bella before Bob.
        completes("/npc info B", "Bella", "Bob");
        completes("/npc create X zo", "zombie", "zombie_villager");
        assertTrue(complete("/npc type Bob ").containsAll(List.of("player", "villager", "text_display")));
        completes("/npc action Bob ", "any_click", "custom", "left_click", "right_click");
        completes("/npc action Bob any_click ", "add", "add_after", "add_before", "clear", "execute", "list",
                "move_down", "move_up", "remove", "set");
        // The action type list is filtered by the typed prefix, like the other arguments.
        completes("/npc action Bob any_click add pl", "play_sound", "player_command", "player_command_as_op");
        completes("/npc attribute Bob ", "list", "remove", "set");
        completes("/npc attribute Bob set ", "baby", "color", "invisible", "on_fire", "pose", "powered", "profession",
                "sitting", "size", "variant", "villager_type");
        completes("/npc attribute Bob set pose cr", "croaking", "crouching");
        completes("/npc attribute Bob set invisible ", "false", "true");
        // Typed as POSE, the attribute gets the true/false values instead of the pose list, so
        // value suggestions follow the exact lower-case attribute name.
        completes("/npc attribute Bob set POSE ", "false", "true");
        completes("/npc attribute Bob set size ", "1", "2", "3", "4");
        assertTrue(complete("/npc attribute Bob set profession ").containsAll(List.of("librarian", "none")));
        assertTrue(complete("/npc attribute Bob set color ").containsAll(List.of("light_blue", "white")));
        // Skin suggestions are the two @ values plus the online players, Steve and Alex, who
        // joined at the start.
        completes("/npc skin Bob ", "@mirror", "@none", "Alex", "Steve");
        completes("/npc equipment Bob set ", "body", "chest", "feet", "head", "legs", "mainhand", "offhand");
        completes("/npc equipment Bob set head diamond_h", "diamond_helmet", "diamond_hoe");
        // Item suggestions take bare and minecraft:-prefixed ids alike, plus the words hand and
        // air.
        assertTrue(complete("/npc equipment Bob set head ").containsAll(List.of("hand", "air", "minecraft:stone")));
        assertTrue(complete("/npc glowing Bob ").containsAll(List.of("disabled", "true", "gold", "dark_red")));
        completes("/npc show_in_tab Bob ", "false", "true");
        // The position argument offers the relative ~ ~ ~ as its single suggestion.
        completes("/npc move_to Bob ", "~ ~ ~");
        // After three coordinates the world argument lists the three vanilla dimensions.
        completes("/npc move_to Bob 1 2 3 ", "minecraft:overworld", "minecraft:the_end", "minecraft:the_nether");
    }

    @Test
    void hologramArgumentsAreSuggested() {
        steve("/holo create Sign");
        steve("/holo create Board");
        completes("/holo re", "remove", "rename");
        // /hologram completes the same hologram names as /holo.
        completes("/hologram info ", "Board", "Sign");
        steve("/holo rename Sign Post");
        // After the rename, Post replaces Sign in the suggestions.
        completes("/holo text ", "Board", "Post");
        completes("/holo text Post ", "add", "clear", "insert", "remove", "set");
        // A lone # gets one sample color that includes an alpha part.
        completes("/holo background Post #", "#80000000");
        assertTrue(complete("/holo background Post ").containsAll(List.of("default", "transparent", "red", "dark_aqua")));
        completes("/holo billboard Post ", "center", "fixed", "horizontal", "vertical");
        completes("/holo alignment Post ", "center", "left", "right");
        // The interval values are sorted as strings, so "30" comes before "5".
        completes("/holo update_interval Post ", "1", "30", "5", "disabled");
        completes("/holo see_through Post ", "false", "true");
        completes("/holo move_to Post 1 2 3 ", "minecraft:overworld", "minecraft:the_end", "minecraft:the_nether");
        // No hologram name starts with X, so nothing is suggested.
        completes("/holo remove X");
    }
}
