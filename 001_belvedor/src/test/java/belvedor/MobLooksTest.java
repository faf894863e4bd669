/*
 * Tests the attribute and nbt subcommands of /npc by creating NPCs of several types, changing
 * their looks and reading the first EntityData packet sent to the viewing player, along with
 * replies and the saved JSON. Attributes and raw NBT combine into one tag. Values that Minecraft
 * rejects produce a note, and a Looks problem line in info, instead of looks. NBT that fails to
 * parse is refused and leaves the saved NBT unchanged.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 13: /npc attribute and /npc nbt, the mob's looks built from the NBT and read back in the entity data. */
class MobLooksTest extends HostTest {
    /**
     * The attribute names in the order the mod prints them, both in the empty list reply and in
     * the unknown-name refusal.
     */
    static final String AVAILABLE = "pose, invisible, on_fire, baby, profession, villager_type, variant, color, size, powered, sitting";

    /** Creates NPCs ("name type" each) and lets Steve see them. */
    void create(String... npcs) {
        for (String npc : npcs) {
            steve("/npc create " + npc);
        }
        // The ten ticks let the new NPCs be sent to the player, so the packets gathered by later
        // commands come from refreshes.
        host.line("tick 10");
    }

    /** Runs Steve's command and returns the entity data the refresh sent for the NPC (its first data packet). */
    String data(String command) {
        steve(command);
        // Only the first EntityData packet is kept; an empty string comes back when none arrives,
        // so any contains check on it then fails.
        return packets("Steve").stream().filter(p -> p.startsWith("EntityData")).findFirst().orElse("");
    }

    @Test
    void attributesAndNbtShowInTheEntityData() throws Exception {
        create("Z zombie", "S sheep", "Sl slime");
        assertEquals(List.of("NPCs » No attributes set. Available: " + AVAILABLE), steve("/npc attribute Z list"));
        // Setting one attribute resends the whole data list, so the pose entry appears too, still
        // at its default.
        assertTrue(data("/npc attribute Z set baby true").contains("[16=true, 0=0, 6=STANDING]"));
        steve("/npc attribute Z set pose crouching");
        steve("/npc attribute Z set on_fire true");
        // The value is matched without regard to case, so TRUE is taken like true.
        assertTrue(data("/npc attribute Z set invisible TRUE").contains("[16=true, 0=35, 6=CROUCHING]"));
        assertEquals("NPCs »  - invisible: true", last(steve("/npc attribute Z list")));
        // Removing invisible changes only the flags entry; the crouching pose set earlier stays.
        assertTrue(data("/npc attribute Z remove invisible").contains("0=3, 6=CROUCHING"));
        assertTrue(data("/npc attribute S set color red").contains("[17=14, "));
        assertTrue(data("/npc attribute Sl set size 3").contains("[16=3, "));
        steve("/npc nbt S {Color:1b}");
        // Once the colour attribute is removed, the colour from the raw NBT shows again, so the
        // attribute overrides the NBT only while it is set.
        assertTrue(data("/npc attribute S remove color").contains("[17=1, "));
        // A parse error is refused with the parser's own message and no prefix, and the next line
        // checks that the saved NBT is still {Color:1b}.
        assertEquals(List.of("Invalid NBT: Expected '}' at position 9: {Color:2b<--[HERE]"), steve("/npc nbt S {Color:2b"));
        assertEquals("{Color:1b}", NpcEditTest.npc("S").get("nbt").getAsString());
        // A value Minecraft refuses: a note, the problem in info, and no looks.
        assertEquals("NPCs » Note: Minecraft rejected the NBT: Color must be between 0 and 15, got 99",
                last(steve("/npc nbt S {Color:99b}")));
        assertTrue(steve("/npc info S").contains(" Looks problem: Minecraft rejected the NBT: Color must be between 0 and 15, got 99"));
        // @none clears the stored NBT, removing the nbt key from the JSON entry.
        steve("/npc nbt S @none");
        assertFalse(NpcEditTest.npc("S").has("nbt"));
        // The looks follow the type: a villager has no colour.
        steve("/npc attribute S set color red");
        // The colour attribute stays saved after the type change, but a villager has no colour
        // entry, so only the shared entries are sent.
        assertTrue(data("/npc type S villager").contains("[0=0, 6=STANDING]"));
    }

    @Test
    void eachAttributeWritesItsTag() {
        create("C cat", "F fox", "M mooshroom", "Pa parrot", "Ph phantom", "R rabbit", "V villager", "Z zombie", "Cr creeper",
                "Pl player");
        steve("/npc attribute C set variant Calico");
        // The variant is typed as Calico and sent lower-cased with the minecraft namespace.
        assertTrue(data("/npc attribute C set sitting true").contains("[17=1, 19=\"minecraft:calico\", "));
        assertTrue(data("/npc attribute F set variant snow").contains("[17=1, "));
        assertTrue(data("/npc attribute M set variant brown").contains("[17=\"brown\", "));
        assertTrue(data("/npc attribute Pa set variant 2").contains("[19=2, "));
        assertTrue(data("/npc attribute Ph set size 5").contains("[16=5, "));
        assertTrue(data("/npc attribute R set variant 3").contains("[17=3, "));
        // For a rabbit the variant must be a number; a word is not refused, but gives a note that
        // info repeats as a looks problem.
        assertEquals("NPCs » Note: The variant must be a number for this mob", last(steve("/npc attribute R set variant fluffy")));
        assertTrue(steve("/npc info R").contains(" Looks problem: The variant must be a number for this mob"));
        steve("/npc nbt V {VillagerData:{level:3}}");
        // NBT set beforehand merges with the attributes: level 3 from the NBT sits beside the new
        // profession, and the type defaults to plains.
        assertTrue(data("/npc attribute V set profession Farmer")
                .contains("[18={type:\"minecraft:plains\",profession:\"minecraft:farmer\",level:3}, "));
        assertTrue(data("/npc attribute V set villager_type desert").contains("{type:\"minecraft:desert\",profession:\"minecraft:farmer\""));
        assertTrue(data("/npc attribute Cr set powered true").contains("[17=true, "));
        // Setting powered to false sends no powered entry at all, so the list starts with the
        // flags entry.
        assertTrue(data("/npc attribute Cr set powered false").contains("[0=0, "));
        // "false" leaves the NBT's own value; the tag's id is always the NPC's type.
        steve("/npc nbt Z {id:\"minecraft:sheep\",Color:14b,IsBaby:1b}");
        // Even with the NBT naming a sheep, the zombie's data has no colour entry, and the baby
        // flag from the NBT stays true.
        assertTrue(data("/npc attribute Z set baby false").contains("[16=true, 0=0, "));
        // A player NPC has no mob looks, and no problem with them.
        assertTrue(data("/npc attribute Pl set baby true").contains("[0=0, 6=STANDING, 17=127]"));
        assertFalse(String.join("\n", steve("/npc info Pl")).contains("Looks problem"));
    }

    @Test
    void badNamesAndValuesAreRefused() throws Exception {
        create("Z zombie");
        assertEquals(List.of("Unknown attribute. Available: " + AVAILABLE), steve("/npc attribute Z set wings true"));
        assertEquals(List.of("Unknown pose: flying"), steve("/npc attribute Z set pose flying"));
        assertEquals(List.of("Value must be true or false"), steve("/npc attribute Z set invisible maybe"));
        assertEquals(List.of("Value must be true or false"), steve("/npc attribute Z set baby yes"));
        assertEquals(List.of("Unknown colour: mauve"), steve("/npc attribute Z set color mauve"));
        assertEquals(List.of("Size must be between 1 and 64"), steve("/npc attribute Z set size 0"));
        assertEquals(List.of("Size must be between 1 and 64"), steve("/npc attribute Z set size 65"));
        assertEquals(List.of("Size must be a number"), steve("/npc attribute Z set size big"));
        // None of the refused values above were stored, so the attributes object is still empty.
        assertEquals(0, NpcEditTest.npc("Z").getAsJsonObject("attributes").size());
        // 64 is the upper bound and is accepted, unlike 65 above.
        steve("/npc attribute Z set size 64");
        // Both the attribute name and the value are lower-cased before storing, as the reply and
        // the saved JSON show.
        assertEquals("NPCs » Attribute pose set to sleeping.", last(steve("/npc attribute Z set POSE Sleeping")));
        // Removing an attribute that was never set is still reported as a success.
        assertEquals("NPCs » Attribute nothing removed.", last(steve("/npc attribute Z remove nothing")));
        // The saved object keeps the order in which the attributes were set: size before pose.
        assertEquals("{\"size\":\"64\",\"pose\":\"sleeping\"}", NpcEditTest.npc("Z").get("attributes").toString());
    }
}
