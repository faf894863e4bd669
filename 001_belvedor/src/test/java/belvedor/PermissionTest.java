/*
 * Tests the command tree's entry points and its permission check. An operator gets help, version,
 * save and reload. For a non-operator every listed command is unknown and absent from tab
 * completion. Op and deop take effect at once without a rejoin, and the console can run the
 * commands as well.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: /npc, help, version, save, reload, and who may run and see /npc and /hologram. */
class PermissionTest extends HostTest {
    @Test
    void helpVersionSaveReload() throws Exception {
        List<String> help = steve("/npc");
        assertEquals("NPCs » Commands (1.0.0)", help.get(0));
        assertEquals(" /npc create <name> [type]", help.get(1));
        assertEquals(" /npc reload", last(help));
        // Bare /npc and /npc help give the same lines.
        assertEquals(help, steve("/npc help"));
        assertEquals(List.of("NPCs » NPCs Fabric 1.0.0 on Minecraft " + BelveDorMod.MINECRAFT), steve("/npc version"));
        steve("/npc create Bob");
        // Deleting the file first shows that save writes it anew from memory.
        Files.delete(DIR.resolve("npcs.json"));
        assertEquals(List.of("NPCs » Saved 1 NPCs."), steve("/npc save"));
        Files.writeString(DIR.resolve("npcs.json"), Files.readString(DIR.resolve("npcs.json")).replace("\"Bob\"", "\"Rob\""));
        // Reload reads the edited file, so Rob replaces Bob in the list.
        assertEquals(List.of("NPCs » Reloaded config, 1 NPCs and 0 holograms."), steve("/npc reload"));
        assertEquals("NPCs »  - Rob player, overworld 0.0 64.0 0.0", last(steve("/npc list")));
        // Reload takes no argument, so extra text is a parse error.
        assertEquals("Incorrect argument for command", steve("/npc reload now").get(0));
    }

    @Test
    void onlyOperatorsRunAndSeeTheCommands() {
        host.line("join Alex 0 64 0");
        for (String command : List.of("/npc", "/npc version", "/npc save", "/npc reload", "/hologram", "/holo list")) {
            // For non-operators each command is unknown, exactly as if it did not exist.
            assertEquals("Unknown command", run("Alex", "Alex: " + command).get(0), command);
        }
        // Completion hides the root commands from non-operators too.
        assertEquals(List.of(), host.complete("Alex: /"));
        assertEquals(List.of(), host.complete("Alex: /npc "));
        assertEquals(List.of(), host.complete("Alex: /holo "));
        assertTrue(host.complete("Steve: /").containsAll(List.of("holo", "hologram", "npc")));
        assertTrue(host.complete("Steve: /npc re").containsAll(List.of("reload", "remove", "rename")));
        host.line("op Alex");
        assertEquals("NPCs » NPCs Fabric 1.0.0 on Minecraft " + BelveDorMod.MINECRAFT, last(run("Alex", "Alex: /npc version")));
        host.line("deop Steve");
        // Deop takes effect at once, without a rejoin.
        assertEquals("Unknown command", steve("/npc save").get(0));
        assertFalse(host.complete("Steve: /").contains("npc"));
        host.line("npc save");
        // The console runs npc save without a player, and its reply goes to the console messages.
        assertTrue(last(host.consoleMessages().stream().map(m -> m.getString()).toList()).endsWith("Saved 0 NPCs."));
    }
}
