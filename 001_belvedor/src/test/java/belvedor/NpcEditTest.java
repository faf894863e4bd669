/*
 * Tests the editing subcommands of /npc. The opped player runs each command, and the test checks
 * three outputs: the chat replies, the packets the player received, and the entries in npcs.json
 * read back through npc and saved. Most tests tick ten times after creating an NPC so that it has
 * been sent to the player, which makes later edits arrive as update or destroy packets. The
 * helpers reread the file on every call, so each assertion sees what the last command saved.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** Jobs 5-8, 10-12 and 14: editing NPCs with /npc, seen in messages, packets and npcs.json. */
class NpcEditTest extends HostTest {
    /** The saved NPC with this name, or null. */
    static JsonObject npc(String name) throws Exception {
        // Rereads npcs.json on each call and compares names exactly, so a name differing only in
        // case gives null.
        return json("npcs.json").asList().stream().map(e -> e.getAsJsonObject())
                .filter(o -> o.get("name").getAsString().equals(name)).findFirst().orElse(null);
    }

    /**
     * Joins the values of the given keys with spaces, in the order asked; a missing key or NPC
     * makes the call throw a NullPointerException.
     */
    static String saved(String name, String... keys) throws Exception {
        JsonObject npc = npc(name);
        return String.join(" ", List.of(keys).stream().map(k -> npc.get(k).getAsString()).toList());
    }

    String sent() {
        // One packet per line, so a contains check looks across every packet gathered since the
        // last command.
        return String.join("\n", packets("Steve"));
    }

    @Test
    void createAtPlayerPositionWorldFacingWithSkin() throws Exception {
        class_3222 steve = host.player("Steve");
        // The player is moved to the Nether with a set facing, which shows that create takes
        // world, position, yaw and pitch from the player.
        steve.move(host.server().getWorld("minecraft:the_nether"), 3.7, 65, -3.2, 90, -30);
        steve("/npc create Bob");
        steve("/npc create Zed Zombie");
        assertEquals("minecraft:the_nether 3.7 65.0 -3.2 90.0 -30.0 minecraft:player", saved("Bob", "world", "x", "y", "z", "yaw", "pitch", "type"));
        // A player-type NPC copies the creator's textures property value as its skin.
        assertEquals(steve.method_7334().getProperties().get("textures").iterator().next().value(),
                npc("Bob").getAsJsonObject("skin").get("value").getAsString());
        assertEquals("minecraft:zombie", saved("Zed", "type"));
        assertEquals(List.of("Names may only contain letters, numbers, _ and -."), steve("/npc create bad.name"));
        // Name clashes ignore case: bob clashes with the existing Bob, and the refusal echoes the
        // requested name.
        assertEquals(List.of("An NPC named bob already exists."), steve("/npc create bob zombie"));
        assertEquals(List.of("Unknown entity type: minecraft:dragonfly"), steve("/npc create Fly dragonfly"));
    }

    @Test
    void removeCopyRename() throws Exception {
        steve("/npc create Bob");
        steve("/npc action Bob right_click add message hi");
        steve("/npc copy Bob Carl");
        steve("/npc action Carl right_click add message carl");
        // The copy has its own action list, so adding to Carl leaves Bob with one action.
        assertEquals(1, npc("Bob").getAsJsonObject("actions").getAsJsonArray("right_click").size());
        // The copy also gets a new id.
        assertFalse(saved("Bob", "id").equals(saved("Carl", "id")));
        steve("/npc rename carl Dave");
        // Dave, renamed from Carl, keeps both actions, and info finds it under a lower-case name.
        assertTrue(last(steve("/npc info dave")).startsWith(" Actions: 2"));
        assertEquals(List.of("An NPC named bob already exists."), steve("/npc copy Dave bob"));
        assertEquals(List.of("An NPC named BOB already exists."), steve("/npc rename Dave BOB"));
        host.line("tick 10");
        steve("/npc remove Bob");
        // Removing an NPC that was shown sends the destroy packet before anything else.
        assertTrue(sent().startsWith("EntitiesDestroy"));
        assertEquals(List.of("Dave"), json("npcs.json").asList().stream().map(e -> e.getAsJsonObject().get("name").getAsString()).toList());
        assertEquals(List.of("No NPC named Bob."), steve("/npc remove Bob"));
    }

    @Test
    void listNearbyInfo() {
        steve("/npc create Zed zombie");
        steve("/npc create Amy");
        host.line("move Steve 30 64 0");
        steve("/npc create Far");
        host.line("move Steve 0 64 3");
        // The list is sorted by name, not by creation order: Zed was made first. Each NPC sits
        // where the player stood when it was created.
        assertEquals(List.of("NPCs » All NPCs (3):", "NPCs »  - Amy player, overworld 0.0 64.0 0.0",
                "NPCs »  - Far player, overworld 30.0 64.0 0.0", "NPCs »  - Zed zombie, overworld 0.0 64.0 0.0"), steve("/npc list"));
        // The type filter accepts any case and is printed as the full id.
        assertEquals(List.of("NPCs » NPCs of type minecraft:zombie (1):", "NPCs »  - Zed zombie, overworld 0.0 64.0 0.0"),
                steve("/npc list ZOMBIE"));
        assertEquals(List.of("NPCs » There are no NPCs."), steve("/npc list creeper"));
        assertEquals(List.of("NPCs » NPCs within 20 blocks:", "NPCs »  - Zed 3.0 blocks away", "NPCs »  - Amy 3.0 blocks away"),
                steve("/npc nearby"));
        // Nearby uses 20 blocks unless given a radius. From (0, 64, 3), Far at (30, 64, 0) is
        // √(900 + 9) ≈ 30.15 blocks away, printed as 30.1, so it needs a radius of 31.
        assertEquals("NPCs »  - Far 30.1 blocks away", last(steve("/npc nearby 31")));
        host.line("move Steve 0 64 3 minecraft:the_end");
        // Only NPCs in the player's own world count; in the End there are none.
        assertEquals(List.of("NPCs » No NPCs within 20 blocks."), steve("/npc nearby"));
        List<String> info = steve("/npc info Zed");
        assertEquals(List.of("NPCs » Info for Zed:", " Type: minecraft:zombie", " Display name: Zed",
                " Location: minecraft:overworld 0.00 64.00 0.00 (0.0 / 0.0)", " Glowing: disabled"), info.subList(0, 5));
        assertTrue(steve("/npc info Amy").contains(" Skin: Steve"));
    }

    @Test
    void typeAndDisplayName() throws Exception {
        steve("/npc create Bob");
        host.line("tick 10");
        steve("/npc type Bob Creeper");
        // Changing the type resends the entity with the new type.
        assertTrue(sent().contains("type=minecraft:creeper"));
        assertEquals(List.of("Unknown entity type: minecraft:bogus"), steve("/npc type Bob bogus"));
        steve("/npc displayname Bob <red>Bobby</red> the Great");
        // The display name is sent with its markup tags exactly as typed.
        assertTrue(sent().contains("23=<red>Bobby</red> the Great"));
        steve("/npc displayname Bob @None");
        // @None, in any case, removes the display name, so no text display is sent and the file
        // stores <empty>.
        assertFalse(sent().contains("text_display"));
        assertEquals("minecraft:creeper <empty>", saved("Bob", "type", "displayName"));
    }

    @Test
    void equipmentSetListClearStoredAsJson() throws Exception {
        steve("/npc create Bob");
        host.line("tick 10");
        // Builds a stack of three sticks through the item codec and puts it in the player's main
        // hand, for the hand item used below.
        host.player("Steve").setMainHandStack(class_1799.field_24671.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"id\":\"minecraft:stick\",\"count\":3}")).result().orElseThrow());
        steve("/npc equipment Bob set head diamond_helmet");
        assertTrue(sent().contains("EntityEquipment[id="));
        // The slot is matched in any case, and the item word hand copies the player's held stack,
        // keeping its count of 3.
        steve("/npc equipment Bob set HAND hand");
        steve("/npc equipment Bob set chestplate minecraft:iron_chestplate");
        // Setting air empties the chest slot, so no chest entry is saved.
        steve("/npc equipment Bob set chest air");
        assertEquals(JsonParser.parseString("{\"head\":{\"id\":\"minecraft:diamond_helmet\",\"count\":1},"
                + "\"mainhand\":{\"id\":\"minecraft:stick\",\"count\":3}}"), npc("Bob").get("equipment"));
        assertEquals("Unknown item 'minecraft:bogus_item'", steve("/npc equipment Bob set feet bogus_item").get(0));
        assertEquals(List.of("Unknown slot: tail"), steve("/npc equipment Bob set tail stick"));
        // Reloading between set and list proves that the equipment survives a round trip through
        // npcs.json; list shows mainhand before head.
        steve("/npc reload");
        assertEquals(List.of("NPCs » Equipment of Bob:", " - mainhand: Stick", " - head: Diamond Helmet"), steve("/npc equipment Bob list"));
        steve("/npc equipment Bob clear");
        assertEquals(List.of("NPCs » Bob has no equipment."), steve("/npc equipment Bob list"));
        // Clearing leaves an empty object rather than removing the key.
        assertEquals("{}", npc("Bob").get("equipment").toString());
    }

    @Test
    void glowingAndToggles() throws Exception {
        steve("/npc create Bob");
        host.line("tick 10");
        // Glowing with no value toggles it and reports the new state.
        assertEquals("NPCs » Glowing: true.", last(steve("/npc glowing Bob")));
        assertTrue(sent().contains("[0=64, "));
        steve("/npc glowing Bob RED");
        assertTrue(sent().contains("color=red"));
        // Only colour names are accepted, so a formatting name such as bold is refused.
        assertEquals(List.of("Unknown color: bold"), steve("/npc glowing Bob bold"));
        steve("/npc glowing Bob false");
        assertEquals("NPCs » Glowing enabled.", last(steve("/npc glowing Bob true")));
        // An explicit true replies with enabled, while a toggle replies with the state, here
        // turning it off again.
        assertEquals("NPCs » Glowing: false.", last(steve("/npc glowing Bob")));
        steve("/npc collidable Bob");
        // Collidable toggles from its default to false, which is sent as a team with collision
        // never.
        assertTrue(sent().contains("collision=never"));
        assertEquals("NPCs » Collidable: false.", last(steve("/npc collidable Bob false")));
        steve("/npc displayname Bob <gold>Bobby");
        steve("/npc show_in_tab Bob");
        // The tab entry is listed with the display name, and the unclosed gold tag comes back
        // closed.
        assertTrue(sent().contains("listed=true, displayName=<gold>Bobby</gold>"));
        steve("/npc turn_to_player Bob true");
        steve("/npc mirror_skin Bob");
        // The saved glow colour stays red although glowing is off.
        assertEquals("false red false true true true", saved("Bob", "glowing", "glowingColor", "collidable", "showInTab", "turnToPlayer", "mirrorSkin"));
    }

    @Test
    void scaleDistancesAndCooldown() throws Exception {
        steve("/npc create Bob");
        host.line("tick 10");
        steve("/npc scale Bob 2.5");
        assertTrue(sent().contains("minecraft:scale=2.5"));
        // Scale is capped at 16 by the argument's float bounds, so the parser's own message comes
        // back.
        assertEquals("Float must not be more than 16.0, found 20.0", steve("/npc scale Bob 20").get(0));
        steve("/npc turn_to_player_distance Bob 7");
        steve("/npc visibility_distance Bob 100");
        // The s suffix is accepted and stored as 2.5 seconds.
        steve("/npc interaction_cooldown Bob 2.5s");
        assertEquals(List.of("Cooldown must be 'disabled' or a number of seconds"), steve("/npc interaction_cooldown Bob soon"));
        assertEquals("2.5 7 100 2.5", saved("Bob", "scale", "turnToPlayerDistance", "visibilityDistance", "interactionCooldown"));
        assertTrue(steve("/npc info Bob").contains(" Turn to player: false (distance 7)"));
        // Its own visibility distance replaces the config's 48.
        run("Steve", "move Steve 90 64 0");
        host.line("tick 10");
        // At x 90 the NPC at the origin is 90 blocks away: past the config's 48 but within its own
        // 100, so it stays. At 101 it is destroyed.
        assertFalse(sent().contains("EntitiesDestroy"));
        host.line("move Steve 101 64 0");
        host.line("tick 10");
        assertTrue(sent().contains("EntitiesDestroy"));
        steve("/npc interaction_cooldown Bob -3");
        // A negative cooldown is stored as 0.0.
        assertEquals("0.0", saved("Bob", "interactionCooldown"));
    }

    @Test
    void moveHereMoveToRotateCenterTeleport() throws Exception {
        host.line("join Alex 0 64 0");
        steve("/npc create Bob");
        host.line("tick 10");
        host.line("move Steve 10.25 70 -5.75");
        steve("/npc move_here Bob");
        assertTrue(sent().contains("pos=(10.25, 70.0, -5.75)"));
        steve("/npc center Bob");
        // Center moves x and z to the block centre (10.25 to 10.5, -5.75 to -5.5) and leaves y
        // alone.
        assertEquals("10.5 70.0 -5.5", saved("Bob", "x", "y", "z"));
        steve("/npc rotate Bob -45 10");
        steve("/npc move_to Bob ~1 ~ ~-1");
        // The tildes are relative to the player, not the NPC: 10.25 + 1 = 11.25 and -5.75 - 1 =
        // -6.75. The rotation set before stays.
        assertTrue(steve("/npc info Bob").contains(" Location: minecraft:overworld 11.25 70.00 -6.75 (-45.0 / 10.0)"));
        steve("/npc move_to Bob 7 65 -2 minecraft:the_nether");
        assertEquals("minecraft:the_nether", saved("Bob", "world"));
        run("Alex", "tick 10");
        // Once the NPC moves to the Nether, Alex in the overworld gets the destroy.
        assertTrue(String.join("\n", packets("Alex")).contains("EntitiesDestroy"));
        steve("/npc teleport Bob");
        class_3222 steve = host.player("Steve");
        assertEquals("minecraft:the_nether 7.5 65.0 -1.5 -45.0 10.0", steve.method_51469() + " " + steve.method_23317()
                + " " + steve.method_23318() + " " + steve.method_23321() + " " + steve.method_36454() + " " + steve.method_36455());
        run("Steve", "tick 10");
        assertTrue(sent().contains("pos=(7.5, 65.0, -1.5)"));
        run("Alex", "move Alex 7 65 -2 minecraft:the_nether");
        host.line("tick 10");
        // Alex sees the NPC again after moving into the Nether.
        assertTrue(String.join("\n", packets("Alex")).contains("pos=(7.5, 65.0, -1.5)"));
    }
}
