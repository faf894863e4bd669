/*
 * Drives the /holo and /hologram commands as Steve and checks three outputs: the chat replies, the
 * entries saved in holograms.json, and the entity data packets for the text display sent to
 * players in range. The data helper cuts the key=value list out of the latest EntityData packet a
 * player got, so that the assertions can compare entries such as 23, which carries the text,
 * directly. Range, placeholders per viewer and timed resending are checked by having a second
 * player, Alex, join and move around.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class HologramTest extends HostTest {
    private JsonObject saved(int index) throws Exception {
        return json("holograms.json").get(index).getAsJsonObject();
    }

    /** The entity data the player got last, e.g. "[23=Hi, 15=3]". */
    private String data(String player) {
        // Only EntityData packets count, and the last one is the state the player holds now.
        List<String> data = packets(player).stream().filter(p -> p.startsWith("EntityData")).toList();
        String last = last(data);
        // indexOf(", [") + 2 points at the opening bracket, and length - 1 drops the packet's
        // closing character, leaving the bracketed list.
        return last.substring(last.indexOf(", [") + 2, last.length() - 1);
    }

    @Test
    void createCopyRenameRemoveListNearbyInfo() throws Exception {
        assertTrue(last(steve("/hologram create Sign")).contains("Created hologram Sign."));
        steve("/holo create Board Hello there");
        // saved(1) is Board, so entries keep their creation order; Sign, created without text, got
        // its own name as its first line.
        assertEquals("Hello there", saved(1).getAsJsonArray("lines").get(0).getAsString());
        assertEquals("Sign", saved(0).getAsJsonArray("lines").get(0).getAsString());
        // The hologram sits 1.62 above the player's y: 64 + 1.62 here, and 70 gives 71.62 in
        // moveRotateCenterTeleport.
        assertEquals(65.62, saved(0).get("y").getAsDouble(), 0.01);
        // Names clash ignoring case, so sign is refused next to Sign.
        assertEquals("A hologram named sign already exists.", last(steve("/holo create sign")));
        assertEquals("Names may only contain letters, numbers, _ and -.", last(steve("/holo create a.b")));
        assertTrue(last(steve("/holo copy Board Copy")).contains("Copied Board to Copy."));
        steve("/holo text Copy add more");
        // The copy has its own line list: adding to Copy leaves Board with one line.
        assertEquals(1, saved(1).getAsJsonArray("lines").size());
        assertEquals(2, saved(2).getAsJsonArray("lines").size());
        assertEquals("A hologram named Board already exists.", last(steve("/holo copy Sign Board")));
        assertTrue(last(steve("/holo rename Copy Third")).contains("Renamed Copy to Third."));
        assertEquals("No hologram named Copy.", last(steve("/holo info Copy")));
        assertEquals(List.of("NPCs » All holograms (3):", "NPCs »  - Board overworld 0.0 65.6 0.0",
                "NPCs »  - Sign overworld 0.0 65.6 0.0", "NPCs »  - Third overworld 0.0 65.6 0.0"), steve("/holo list"));
        host.line("move Steve 10 64 0");
        steve("/holo move_here Third");
        host.line("move Steve 0 64 0");
        // Sign and Board are 1.6 blocks away (the height difference) and within 5; Third, moved to
        // x 10, is not.
        assertEquals(List.of("NPCs » Holograms within 5 blocks:", "NPCs »  - Sign 1.6 blocks away",
                "NPCs »  - Board 1.6 blocks away"), steve("/holo nearby 5"));
        // With no radius given, Third is listed as well, three entries after the header.
        assertEquals(3, steve("/holo nearby").size() - 1);
        List<String> info = steve("/holo info Third");
        // Info numbers the text lines from 1, before the settings lines.
        assertEquals(List.of("NPCs » Info for hologram Third:", " 1. Hello there", " 2. more"), info.subList(0, 3));
        assertTrue(info.contains(" Visibility distance: 48"));
        assertTrue(last(steve("/holo remove Third")).contains("Removed hologram Third."));
        assertEquals("No hologram named Third.", last(steve("/holo remove Third")));
        assertEquals(2, json("holograms.json").size());
        // /holo with no subcommand prints the help.
        assertTrue(steve("/holo").get(0).contains("Hologram commands"));
    }

    @Test
    void textLinesEditedByIndex() throws Exception {
        steve("/holo create T one");
        assertEquals("NPCs » Added line 2.", last(steve("/holo text T add two")));
        steve("/holo text T add three");
        assertEquals("NPCs » Line 2 set.", last(steve("/holo text T set 2 TWO")));
        assertEquals("There is no line 4 (3 lines).", last(steve("/holo text T set 4 x")));
        assertEquals("There is no line 4 (3 lines).", last(steve("/holo text T remove 4")));
        // insert allows one past the last line: with 3 lines #4 appends, although set and remove
        // at 4 were refused; with 4 lines #6 is refused.
        assertEquals("NPCs » Inserted line 4.", last(steve("/holo text T insert 4 end")));
        assertEquals("There is no line 6 (4 lines).", last(steve("/holo text T insert 6 x")));
        steve("/holo text T insert 1 zero");
        assertEquals("NPCs » Removed line 3.", last(steve("/holo text T remove 3")));
        assertEquals("[\"zero\",\"one\",\"three\",\"end\"]", saved(0).getAsJsonArray("lines").toString());
        assertEquals("No hologram named X.", last(steve("/holo text X add y")));
        steve("/holo text T clear");
        assertEquals(0, saved(0).getAsJsonArray("lines").size());
    }

    @Test
    void appearanceSettingsReachTheEntityData() throws Exception {
        steve("/holo create T Hi");
        host.line("tick 10");
        // A fresh hologram sends only its text under 23 and 15=3; the FIXED billboard below turns
        // 15 into 0.
        assertEquals("[23=Hi, 15=3]", data("Steve"));
        steve("/holo billboard T FIXED");
        steve("/holo scale T 2");
        steve("/holo background T red");
        steve("/holo shadow T");
        steve("/holo see_through T true");
        steve("/holo alignment T right");
        steve("/holo line_width T 150");
        // Scale 2 becomes a vector under 12 and line width 150 appears under 24; each setting away
        // from its default adds its own entry.
        assertEquals("[23=Hi, 15=0, 12=(2.0, 2.0, 2.0), 25=-43691, 24=150, 27=19]", data("Steve"));
        steve("/holo shadow T");
        steve("/holo alignment T left");
        // Turning the shadow off and switching to left alignment change only entry 27, from 19 to
        // 10, so both settings share that entry.
        assertEquals("[23=Hi, 15=0, 12=(2.0, 2.0, 2.0), 25=-43691, 24=150, 27=10]", data("Steve"));
        // FIXED was accepted in upper case above, but an unknown word is refused with the list of
        // choices.
        assertEquals("Billboard must be one of center, fixed, vertical, horizontal", last(steve("/holo billboard T up")));
        assertEquals("Alignment must be center, left or right", last(steve("/holo alignment T up")));
        // Scale is capped at 16 by the float argument's upper bound.
        assertTrue(steve("/holo scale T 17").get(0).startsWith("Float must not be more than 16.0"));
        steve("/holo visibility_distance T 30");
        assertEquals(30, saved(0).get("visibilityDistance").getAsInt());
        steve("/holo update_interval T 5s");
        // A trailing s is accepted and the value is stored as whole seconds; "off" below stores 0.
        assertEquals(5, saved(0).get("updateInterval").getAsInt());
        assertEquals("Interval must be at least 1 second", last(steve("/holo update_interval T 0")));
        assertEquals("Interval must be 'disabled' or whole seconds", last(steve("/holo update_interval T x")));
        steve("/holo update_interval T off");
        assertEquals(0, saved(0).get("updateInterval").getAsInt());
        JsonObject d = saved(0);
        // The saved fields hold names and plain values, e.g. the background as "red", not as the
        // number sent to players.
        assertEquals("fixed 2.0 red false true left 150", String.join(" ", d.get("billboard").getAsString(),
                d.get("scale").getAsString(), d.get("background").getAsString(), d.get("textShadow").getAsString(),
                d.get("seeThrough").getAsString(), d.get("alignment").getAsString(), d.get("lineWidth").getAsString()));
    }

    @Test
    void backgroundValues() throws Exception {
        steve("/holo create T Hi");
        host.line("tick 10");
        // #RRGGBB is taken as fully opaque, so 0xFFFF0000 read as a signed 32-bit int is -65536;
        // #80112233 keeps its alpha, and since the top bit is set the int is 2148606515 -
        // 4294967296 = -2146360781.
        String[][] cases = {{"#FF0000", "25=-65536"}, {"#80112233", "25=-2146360781"}, {"transparent", "25=0"},
                {"none", "25=0"}, {"dark_blue", "25=-16777046"}};
        for (String[] c : cases) {
            steve("/holo background T " + c[0]);
            assertTrue(data("Steve").contains(c[1]), c[0] + " gave " + data("Steve"));
        }
        // A named color is saved by its name.
        assertEquals("dark_blue", saved(0).get("background").getAsString());
        steve("/holo background T default");
        // default removes the background entry, leaving the packet as for a fresh hologram.
        assertEquals("[23=Hi, 15=3]", data("Steve"));
        // #12345 has five digits, neither six nor eight.
        assertEquals("Use #RRGGBB or #AARRGGBB", last(steve("/holo background T #12345")));
        // bold names a text format, not a color, and is refused like any unknown word.
        assertEquals("Unknown background: bold", last(steve("/holo background T bold")));
        assertEquals("Unknown background: nope", last(steve("/holo background T nope")));
        // The refused values left the last accepted one, default, saved.
        assertEquals("default", saved(0).get("background").getAsString());
    }

    @Test
    void moveRotateCenterTeleport() throws Exception {
        steve("/holo create T Hi");
        host.line("move Steve 3.2 70 -8.6");
        steve("/holo move_here T");
        assertEquals("3.2 71.62 -8.6", String.format(java.util.Locale.ROOT, "%.1f %.2f %.1f",
                saved(0).get("x").getAsDouble(), saved(0).get("y").getAsDouble(), saved(0).get("z").getAsDouble()));
        steve("/holo rotate T 90 45");
        // A single number sets only the yaw; the pitch goes back to 0, replacing the 45 from
        // before.
        assertTrue(last(steve("/holo rotate T -30")).contains("Rotation set to -30.0 0.0. (only visible with"));
        steve("/holo move_to T 10 65 -3.7");
        JsonObject d = saved(0);
        // A whole x of 10 is centred to 10.5, while the fractional z -3.7 is kept as typed and y
        // is not shifted.
        assertEquals("10.5 65.0 -3.7 -30.0", d.get("x") + " " + d.get("y") + " " + d.get("z") + " " + d.get("yaw"));
        steve("/holo center T");
        // center moves x and z to the middle of their block: -3.7 lies in the block from -4 to -3,
        // whose middle is -3.5.
        assertEquals("10.5 -3.5", saved(0).get("x") + " " + saved(0).get("z"));
        assertEquals("No hologram named X.", last(steve("/holo move_to X 1 2 3")));
        steve("/holo move_to T 1 2 3 minecraft:the_nether");
        assertEquals("minecraft:the_nether", saved(0).get("world").getAsString());
        List<String> tp = steve("/holo teleport T");
        assertTrue(last(tp).contains("Teleported to T."));
        // Teleport puts Steve on the hologram in its own world with its yaw; 1 2 3 became 1.5 2.0
        // 3.5 because the whole x and z were centred.
        assertTrue(packets("Steve").contains("PlayerPosition[world=minecraft:the_nether, pos=(1.5, 2.0, 3.5), "
                + "yaw=-30.0, pitch=0.0]"), packets("Steve").toString());
    }

    @Test
    void shownInRangeWithPlaceholdersAndResent() {
        host.line("join Alex 5 64 5");
        steve("/holo create T <gold>{player}</gold> {online}/{max_players} {world}");
        steve("/holo text T add <red>second");
        steve("/holo visibility_distance T 20");
        host.clear("Alex");
        host.line("tick 10");
        // Alex, about 7 blocks away, is within 20, so his first packet spawns the display at the
        // hologram's position.
        assertTrue(packets("Alex").get(0).contains("type=minecraft:text_display, pos=(0.0, 65.62"));
        // Placeholders are filled for each viewer: {player} is the receiving player, {online} 2 of
        // {max_players} 20, {world} the bare dimension name; the lines are joined by a newline,
        // and the open <red> tag gets its closing tag.
        assertEquals("[23=<gold>Alex</gold> 2/20 overworld\n<red>second</red>, 15=3]", data("Alex"));
        assertEquals("[23=<gold>Steve</gold> 2/20 overworld\n<red>second</red>, 15=3]", data("Steve"));
        host.clear("Alex");
        host.line("move Alex 25 64 0");
        host.line("tick 10");
        assertEquals(1, packets("Alex").size());
        // At x 25 Alex is beyond 20 blocks, so the one packet he gets removes the entity.
        assertTrue(packets("Alex").get(0).startsWith("EntitiesDestroy"));
        steve("/holo update_interval T 2");
        host.clear("Steve");
        host.clear("Alex");
        // With a 2 s interval, 120 ticks (6 s at 20 per second) resend the text to Steve three
        // times, with only entry 23, while Alex, out of range, gets nothing.
        host.line("tick 120");
        assertEquals(List.of("[23=<gold>Steve</gold> 2/20 overworld\n<red>second</red>]",
                "[23=<gold>Steve</gold> 2/20 overworld\n<red>second</red>]", "[23=<gold>Steve</gold> 2/20 overworld\n"
                + "<red>second</red>]"), packets("Steve").stream().map(p -> p.substring(p.indexOf(", [") + 2,
                p.length() - 1)).toList());
        assertTrue(packets("Alex").isEmpty());
    }
}
