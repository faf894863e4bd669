/*
 * Checks which players receive Bob's packets. Players in range get the full spawn set: team, tab
 * entry, player entity, data, head yaw, equipment, scale and a text display passenger. Players who
 * leave the range, the world or the server get destroy and tab removal. The tests also cover
 * visibility_distance, removal for every viewer, and head turning toward a nearby player. The text
 * display is expected to take the entity id right after Bob's.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VisibilityTest extends HostTest {
    private int bob() {
        // Looked up on each call from the mod's NPC registry.
        return BelveDorMod.npcs().get("Bob").entityId();
    }

    private static boolean has(List<String> packets, String part) {
        return packets.stream().anyMatch(p -> p.contains(part));
    }

    /** The packets a player got from one console line. */
    private List<String> after(String player, String line) {
        run(player, line);
        return packets(player);
    }

    @Test
    void npcIsShownWithAllItsPartsToEachPlayerInRange() {
        // Alex joins 10 blocks out and Carl 100 blocks out, so only Carl should see nothing.
        host.line("join Alex 10 64 0");
        host.line("join Carl 100 64 0");
        steve("/npc create Bob");
        steve("/npc displayname Bob <red>Bobby");
        steve("/npc show_in_tab Bob true");
        steve("/npc equipment Bob set head diamond_helmet");
        steve("/npc scale Bob 1.5");
        host.clear("Steve");
        host.line("tick 10");
        for (String player : List.of("Steve", "Alex")) {
            List<String> p = packets(player);
            int id = bob();
            // The team packet comes first, before the tab entry and the entity.
            assertTrue(p.get(0).startsWith("Team[") && p.get(0).contains("add"), p.toString());
            assertTrue(has(p, "listed=true, displayName=<red>Bobby</red>, skin=Steve "), p.toString());
            assertTrue(has(p, "EntitySpawn[id=" + id + ", ") && has(p, "type=minecraft:player"), p.toString());
            assertTrue(has(p, "EntityData[id=" + id + ", [0=0, 6=STANDING, 17=127]]"), p.toString());
            assertTrue(has(p, "EntityHeadYaw[id=" + id + ", "), p.toString());
            assertTrue(has(p, "EntityEquipment[id=" + id + ", head=1 minecraft:diamond_helmet]"), p.toString());
            assertTrue(has(p, "EntityAttributes[id=" + id + ", minecraft:scale=1.5]"), p.toString());
            assertTrue(has(p, "type=minecraft:text_display"), p.toString());
            // The name display rides Bob as a passenger and has the next id.
            assertTrue(has(p, "EntityPassengers[vehicle=" + id + ", passengers=[" + (id + 1) + "]]"), p.toString());
        }
        // Carl, out of range, gets no packets at all.
        assertEquals(List.of(), packets("Carl"));
    }

    @Test
    void leavingRangeWorldOrServerHidesAndComingBackShowsAgain() {
        host.line("join Alex 10 64 0");
        steve("/npc create Bob");
        host.line("tick 10");
        // A single destroy packet removes Bob and his text display together.
        String destroy = "EntitiesDestroy[ids=[" + bob() + ", " + (bob() + 1) + "]]";
        // out of range and back
        run("Alex", "move Alex 60 64 0");
        host.line("tick 10");
        assertTrue(has(packets("Alex"), destroy) && has(packets("Alex"), "PlayerRemove"), packets("Alex").toString());
        run("Alex", "move Alex 5 64 0");
        host.line("tick 10");
        assertTrue(has(packets("Alex"), "EntitySpawn[id=" + bob()), packets("Alex").toString());
        // another world: nothing there; back in the overworld: spawned again (team already known)
        run("Alex", "move Alex 5 64 0 the_nether");
        host.line("tick 10");
        assertTrue(!has(packets("Alex"), "EntitySpawn"), packets("Alex").toString());
        run("Alex", "move Alex 5 64 0 overworld");
        host.line("tick 10");
        List<String> p = packets("Alex");
        // The first packet is a team update rather than an add, because the team was sent earlier.
        assertTrue(p.get(0).contains("update") && has(p, "EntitySpawn[id=" + bob()), p.toString());
        // a smaller visibility distance hides the NPC from Alex at the next pass, not from Steve
        steve("/npc visibility_distance Bob 3");
        host.clear("Alex");
        // A tick run from Steve's console is enough for the visibility pass to reach Alex too.
        run("Steve", "tick 10");
        assertTrue(has(packets("Alex"), destroy), packets("Alex").toString());
        assertTrue(!has(packets("Steve"), destroy), packets("Steve").toString());
        // Restored so that the later steps use the wider range.
        steve("/npc visibility_distance Bob 48");
        // rejoin: forgotten on disconnect, so the team is added again
        host.line("leave Alex");
        host.line("join Alex 5 64 0");
        host.line("tick 10");
        p = packets("Alex");
        assertTrue(p.get(0).contains("add") && has(p, "EntitySpawn[id=" + bob()), p.toString());
        // remove: gone for every viewer, team too
        host.clear("Alex");
        // Removal reaches every viewer, with the team removal included.
        steve("/npc remove Bob");
        for (String player : List.of("Steve", "Alex")) {
            assertTrue(has(packets(player), destroy) && has(packets(player), "remove]"), packets(player).toString());
        }
        host.clear("Alex");
        host.line("tick 10");
        // Later ticks send nothing more about Bob.
        assertEquals(List.of(), packets("Alex"));
    }

    @Test
    void turnsToViewerWithinTurnDistanceAndBack() {
        // Alex stands 20 blocks away, beyond the turn distance of 8.
        host.line("join Alex 0 64 20");
        steve("/npc create Bob");
        steve("/npc turn_to_player Bob true");
        steve("/npc turn_to_player_distance Bob 8");
        host.line("tick 10");
        // Moving Steve to x 3 turns Bob to yaw -90, Minecraft's facing toward +X; Alex, outside
        // the turn distance, gets no rotation.
        run("Alex", "move Steve 3 64 0");
        List<String> p = after("Steve", "tick 2");
        assertEquals(List.of("EntityRotate[id=" + bob() + ", yaw=-90.0, pitch=0.0, onGround=true]",
                "EntityHeadYaw[id=" + bob() + ", headYaw=-90.0]"), p);
        assertEquals(List.of(), packets("Alex"));
        run("Steve", "move Steve 0 64 -4");
        // Steve at z -4 makes Bob face yaw -180.
        assertTrue(after("Steve", "tick 2").get(0).contains("yaw=-180.0"));
        run("Steve", "move Steve 20 64 0");
        // Once Steve is beyond 8 blocks, Bob turns back to yaw 0.
        assertEquals(List.of("EntityRotate[id=" + bob() + ", yaw=0.0, pitch=0.0, onGround=true]",
                "EntityHeadYaw[id=" + bob() + ", headYaw=0.0]"), after("Steve", "tick 2"));
        // Nothing has changed, so no further rotation packets are sent.
        assertEquals(List.of(), after("Steve", "tick 4"));
    }
}
