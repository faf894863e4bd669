/*
 * Drives the /npc action subcommands as the player Steve and checks both the chat replies and the
 * action lists saved in npcs.json, which it reads back through NpcEditTest.npc. editListAndExecute
 * walks one trigger's list through every edit command and then runs it, including a wait that
 * delays the later actions by ticks. namesAndIndexesAreChecked feeds bad indexes, types, triggers
 * and NPC names and checks that each is refused with its own message while the saved list stays as
 * it was.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 15: /npc action <npc> <trigger> ..., the list in npcs.json and running it with execute. */
class ActionEditTest extends HostTest {
    /** The saved actions of Bob's trigger, "type value" each. */
    static List<String> saved(String trigger) throws Exception {
        // Each saved action is a JSON object with a type and an optional value; joining them as
        // "type value", or just "type" when there is no value key, lets whole lists be compared as
        // strings, e.g. {type: message, value: one} becomes "message one".
        return NpcEditTest.npc("Bob").getAsJsonObject("actions").getAsJsonArray(trigger).asList().stream()
                .map(e -> e.getAsJsonObject().get("type").getAsString()
                        + (e.getAsJsonObject().has("value") ? " " + e.getAsJsonObject().get("value").getAsString() : ""))
                .toList();
    }

    @Test
    void editListAndExecute() throws Exception {
        steve("/npc create Bob");
        String a = "/npc action Bob right_click ";
        // An empty trigger gets one status line instead of a list header.
        assertEquals(List.of("NPCs » No right_click actions."), steve(a + "list"));
        steve(a + "add message one");
        steve(a + "add message three");
        // add_before 2 takes position 2 and pushes "three" down, giving one, two, three.
        assertEquals("NPCs » Inserted message two at #2.", last(steve(a + "add_before 2 message two")));
        // add_after 3 lands at #4; the placeholders are stored as typed and are only filled in
        // when the action runs.
        assertEquals("NPCs » Inserted message four {player} at {npc} at #4.", last(steve(a + "add_after 3 message four {player} at {npc}")));
        assertEquals(List.of("message one", "message two", "message three", "message four {player} at {npc}"), saved("right_click"));
        steve(a + "set 1 message ONE");
        // Trace of the two moves: [ONE, two, three, four], then move_up 4 swaps #4 with #3 giving
        // [ONE, two, four, three], then move_down 1 swaps #1 with #2 giving [two, ONE, four,
        // three].
        steve(a + "move_up 4");
        steve(a + "move_down 1");
        assertEquals(List.of("message two", "message ONE", "message four {player} at {npc}", "message three"), saved("right_click"));
        // remove 4 drops "message three", leaving three numbered entries.
        steve(a + "remove 4");
        assertEquals(List.of("NPCs » right_click actions of Bob:", " 1. message two", " 2. message ONE",
                " 3. message four {player} at {npc}"), steve(a + "list"));
        // The "message" type itself is not shown; {player} becomes Steve and {npc} becomes Bob.
        assertEquals(List.of("two", "ONE", "four Steve at Bob"), steve(a + "execute"));
        steve("/npc action Bob custom add wait 1");
        steve("/npc action Bob custom add message later");
        // wait 1 holds back the rest of the chain, so nothing is printed at once; the next two
        // lines show it lasts 20 ticks, with nothing after 19 and the message on the 20th.
        assertTrue(steve("/npc action Bob custom execute").isEmpty());
        assertTrue(run("Steve", "tick 19").isEmpty());
        assertEquals(List.of("later"), run("Steve", "tick"));
        steve(a + "clear");
        assertEquals(List.of(), saved("right_click"));
        // After clear the trigger holds an empty array, and executing it prints nothing.
        assertTrue(steve(a + "execute").isEmpty());
    }

    @Test
    void namesAndIndexesAreChecked() throws Exception {
        steve("/npc create Bob");
        String a = "/npc action Bob right_click ";
        steve(a + "add message one");
        steve(a + "add message two");
        // With two actions, index 3 is refused with the same wording by add_before, add_after, set
        // and move_down.
        assertEquals(List.of("There is no action #3 (2 actions)."), steve(a + "add_before 3 message x"));
        assertEquals(List.of("There is no action #3 (2 actions)."), steve(a + "add_after 3 message x"));
        assertEquals(List.of("There is no action #3 (2 actions)."), steve(a + "set 3 message x"));
        assertEquals(List.of("There is no action #3 (2 actions)."), steve(a + "move_down 3"));
        // Index 0 is stopped by the integer argument's lower bound of 1, so the reply is the
        // parser's message, not the plugin's own.
        assertEquals("Integer must not be less than 1, found 0", steve(a + "move_up 0").get(0));
        assertEquals(List.of("That action is already first."), steve(a + "move_up 1"));
        assertEquals(List.of("That action is already last."), steve(a + "move_down 2"));
        // An empty list reports 0 actions, so even #1 is missing.
        assertEquals(List.of("There is no action #1 (0 actions)."), steve("/npc action Bob left_click add_after 1 message x"));
        assertEquals(List.of("Unknown action type: teleport"), steve(a + "add teleport home"));
        assertEquals(List.of("The wait action needs a value."), steve(a + "add wait"));
        String triggers = "Unknown trigger: double_click. Use any_click, left_click, right_click or custom.";
        // The trigger is checked first, so the unknown trigger is reported even though the type is
        // bogus too.
        assertEquals(List.of(triggers), steve("/npc action Bob double_click add bogus x"));
        assertEquals(List.of("No NPC named Ghost."), steve("/npc action Ghost right_click list"));
        // None of the refused commands changed the stored list.
        assertEquals(List.of("message one", "message two"), saved("right_click"));
        // Types are matched in any case; a type without a value stores none.
        assertEquals("NPCs » Added block_until_done.", last(steve("/npc action bob RIGHT_CLICK add Block_Until_Done ignored")));
        // The lookup of "bob" found Bob as well, and the type was saved in lower case with the
        // extra word "ignored" dropped.
        assertEquals(List.of("message one", "message two", "block_until_done"), saved("right_click"));
    }
}
