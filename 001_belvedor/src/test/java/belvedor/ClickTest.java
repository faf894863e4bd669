package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClickTest extends HostTest {
    private void actions(String trigger, String... actions) {
        for (String action : actions) {
            steve("/npc action Bob " + trigger + " add " + action);
        }
    }

    /** Creates Bob next to Steve and makes him visible. */
    private void bob() {
        steve("/npc create Bob");
        host.line("tick 10");
    }

    private List<String> click(String player, String button) {
        return run(player, "click " + player + " " + BelveDorMod.npcs().get("Bob").entityId() + " " + button);
    }

    @Test
    void rightClickRunsAnyClickAndRightClickActionsWithPlaceholders() {
        host.line("join Alex 2 64 0");
        bob();
        actions("any_click", "message Hi {player} {player_name} {player_uuid} {player_world} {npc} {npc_name}");
        actions("right_click", "console_command say console {player}", "player_command say own {player}",
                "player_command_as_op say op {player}", "play_sound minecraft:entity.villager.yes 0.5");
        actions("left_click", "message left");
        String uuid = host.player("Steve").method_5667().toString();
        assertEquals(List.of("Hi Steve Steve " + uuid + " minecraft:overworld Bob Bob", "[Server] console Steve",
                "[Steve] own Steve", "[Steve] op Steve"), click("Steve", "right"));
        // a non-op: his own "say" is refused, the op one runs; the sound plays where he stands
        List<String> alex = click("Alex", "right");
        assertTrue(alex.contains("Unknown command") && alex.contains("[Alex] op Alex") && !alex.contains("[Alex] own Alex"),
                alex.toString());
        assertTrue(packets("Alex").contains("PlaySound[sound=minecraft:entity.villager.yes, category=master, "
                + "pos=(2.0, 64.0, 0.0), volume=0.5, pitch=1.0]"), packets("Alex").toString());
        host.line("tick");
        assertEquals(List.of("Hi Alex Alex " + host.player("Alex").method_5667() + " minecraft:overworld Bob Bob",
                "left"), click("Alex", "left"));
        // execute runs one trigger's actions only, custom included, without any_click
        actions("custom", "message custom for {player}");
        assertEquals("custom for Steve", last(steve("/npc action Bob custom execute")));
        assertEquals(List.of("left"), steve("/npc action Bob left_click execute"));
    }

    @Test
    void runnerWaitsBlocksPicksAndChecksPermissions() {
        host.line("join Alex 2 64 0");
        bob();
        actions("right_click", "block_until_done", "message start", "wait 0.5", "message end");
        assertEquals(List.of("start"), click("Steve", "right"));
        host.line("tick");
        // blocked while its chain runs: no actions, no debounce time taken
        assertEquals(List.of(), click("Steve", "right"));
        assertEquals(List.of(), run("Steve", "tick 8"));
        assertEquals(List.of("end"), run("Steve", "tick"));
        assertEquals("start", click("Steve", "right").get(0));
        // a player who leaves during a wait ends the chain and frees the block
        click("Alex", "right");
        host.line("leave Alex");
        host.line("tick 10");
        host.line("join Alex 2 64 0");
        host.line("tick 10");
        assertEquals(List.of("start"), click("Alex", "right"));
        host.line("tick 10");
        // random: exactly one of the actions after it
        actions("left_click", "execute_random_action", "message A", "message B", "message C");
        List<String> seen = new java.util.ArrayList<>();
        for (int i = 0; i < 12; i++) {
            List<String> got = click("Steve", "left");
            assertEquals(1, got.size(), got.toString());
            seen.add(got.get(0));
            host.line("tick");
        }
        assertTrue(seen.stream().allMatch(List.of("A", "B", "C")::contains) && seen.stream().distinct().count() > 1,
                seen.toString());
        // need_permission: a level, a node, and "!" inverted, for an op and a non-op
        actions("custom", "need_permission 4", "message level ok", "need_permission npc.vip", "message node ok");
        assertEquals(List.of("level ok", "node ok"), steve("/npc action Bob custom execute"));
        steve("/npc action Bob right_click clear");
        actions("right_click", "need_permission !npc.vip", "message no vip", "need_permission 4", "message never");
        assertEquals(List.of("no vip", "You don't have permission to do that."), click("Alex", "right"));
        assertEquals(List.of("You don't have permission to do that."), click("Steve", "right"));
    }

    @Test
    void clickDebounceAndCooldownFollowTheConfig() throws Exception {
        bob();
        actions("right_click", "message hi");
        steve("/npc interaction_cooldown Bob 5");
        assertEquals(List.of("hi"), click("Steve", "right"));
        // within the default 150 ms debounce: dropped silently
        assertEquals(List.of(), click("Steve", "right"));
        Thread.sleep(200);
        assertTrue(last(click("Steve", "right")).matches("Please wait 4\\.\\ds before interacting again\\."),
                said("Steve").toString());
        steve("/npc interaction_cooldown Bob disabled");
        assertEquals(List.of("hi"), click("Steve", "right"));
        // debounce 0 and an own cooldown message, read on reload
        Files.writeString(DIR.resolve("config.json"), "{\"clickDebounceMillis\": 0, \"cooldownMessage\": \"slow, {time}s\"}");
        steve("/npc reload");
        bob2();
        assertEquals(List.of("hi"), click("Steve", "right"));
        assertTrue(click("Steve", "right").get(0).matches("slow, [45]\\.\\ds"), said("Steve").toString());
        steve("/npc interaction_cooldown Bob 0");
        assertEquals(List.of("hi"), click("Steve", "right"));
        assertEquals(List.of("hi"), click("Steve", "right"));
    }

    /** After a reload Bob is a new object with a new id: show him again and set his cooldown. */
    private void bob2() {
        steve("/npc interaction_cooldown Bob 5");
        host.line("tick 10");
    }
}
