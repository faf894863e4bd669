/*
 * Tests the /npc skin command against a fresh loopback HTTP server for each test. It covers skins
 * set by player name, by URL with the slim model, and the @mirror and @none values, checking what
 * reaches npcs.json, the PlayerList packets and /npc info. Fetches answer on later ticks, so the
 * skin helper keeps ticking until a second message arrives. The failure test checks that each
 * rejected fetch leaves the stored skin as it was.
 */
package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SkinTest extends HostTest {
    private HttpServer files;
    private String base;

    /** A loopback server with a 64x64 skin PNG, a 32x32 PNG and a text file. */
    @BeforeEach
    void serveFiles() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back from the server
        // address.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String name : List.of("skin.png", "small.png", "note.txt")) {
            // note.txt gets a plain text body and the other two get a blank PNG of 64x64 or 32x32;
            // these feed the "Not a PNG image" and wrong-size failures.
            byte[] body = name.equals("note.txt") ? "hello".getBytes(StandardCharsets.UTF_8) : png(name.equals("skin.png") ? 64 : 32);
            // Each handler captures the body from its own loop pass and sends it with status 200
            // and its exact length.
            files.createContext("/" + name, ex -> {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }
        files.start();
        base = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
        // Every test starts with an NPC named Bob, the one stored() reads back.
        steve("/npc create Bob");
    }

    @AfterEach
    void stopFiles() {
        // Zero delay; the failure test also stops the server early so that a download fails.
        files.stop(0);
    }

    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** Runs the skin command, then ticks until the fetch has answered; returns both messages. */
    private List<String> skin(String args) {
        // Copied into a new list so that messages from later ticks can be appended.
        List<String> said = new java.util.ArrayList<>(steve("/npc skin Bob " + args));
        // At most 20 ticks. The loop ends once the "Fetching" line and the result are both in; if
        // the fetch never answers, the list holds fewer than two messages.
        for (int i = 0; i < 20 && said.size() < 2; i++) {
            said.addAll(run("Steve", "tick"));
        }
        return said;
    }

    private JsonObject stored() throws Exception {
        JsonObject npc = json("npcs.json").get(0).getAsJsonObject();
        // Reads the first NPC in the file, which is Bob here; a JSON null skin gives null.
        return npc.get("skin").isJsonNull() ? null : npc.getAsJsonObject("skin");
    }

    private String tabEntry(String player) {
        // An empty string when no PlayerList packet was sent, so the contains checks fail instead
        // of throwing.
        return packets(player).stream().filter(p -> p.startsWith("PlayerList")).findFirst().orElse("");
    }

    @Test
    void skinFromNameAndFromUrlIsStoredAndShown() throws Exception {
        assertEquals("NPCs » Fetching skin Notch...", steve("/npc skin Bob Notch").get(0));
        // The name lookup is expected to answer after exactly one tick.
        assertEquals(List.of("NPCs » Skin of Bob set to Notch."), run("Steve", "tick"));
        JsonObject skin = stored();
        assertEquals("Notch", skin.get("identifier").getAsString());
        assertTrue(skin.get("signature").getAsString().length() > 100);
        // The stored value is base64 text; decoded, it must name the profile it came from.
        String value = new String(Base64.getDecoder().decode(skin.get("value").getAsString()), StandardCharsets.UTF_8);
        assertTrue(value.contains("\"profileName\":\"Notch\""), value);
        assertTrue(tabEntry("Steve").contains("skin=Notch http://textures.minecraft.net/texture/"), tabEntry("Steve"));

        // --slim follows the URL, and the reply ends with the URL plus a full stop.
        assertEquals("NPCs » Skin of Bob set to " + base + "skin.png.", last(skin(base + "skin.png --slim")));
        value = new String(Base64.getDecoder().decode(stored().get("value").getAsString()), StandardCharsets.UTF_8);
        // The slim choice shows up both as the model in the texture payload and as a stored field.
        assertTrue(value.contains("\"url\":\"" + base + "skin.png\"") && value.contains("\"model\":\"slim\""), value);
        assertTrue(stored().get("slim").getAsBoolean());
        assertTrue(steve("/npc info Bob").contains(" Skin: " + base + "skin.png (slim)"));
    }

    @Test
    void failedFetchesAreReportedAndKeepTheSkin() throws Exception {
        skin("Notch");
        // JSON text of the stored skin before the failures, compared again at the end.
        String before = stored().toString();
        String reason = "NPCs » Could not fetch skin: ";
        assertEquals(reason + "No player named bad$name!", last(skin("bad$name!")));
        assertEquals(reason + "MineSkin: Not a PNG image", last(skin(base + "note.txt")));
        assertEquals(reason + "MineSkin: Skin must be 64x64 or 64x32, got 32x32", last(skin(base + "small.png")));
        files.stop(0);
        // Only the prefix is fixed; the rest is the download error text.
        assertTrue(last(skin(base + "skin.png")).startsWith(reason + "MineSkin: Could not download " + base + "skin.png: "),
                said("Steve").toString());
        assertEquals(before, stored().toString());
        assertTrue(steve("/npc info Bob").contains(" Skin: Notch"));
        // the NPC is gone when the skin arrives: dropped without a word
        steve("/npc skin Bob Alex");
        steve("/npc remove Bob");
        // Three ticks give the pending Alex fetch time to answer, and none of them may produce a
        // message.
        for (int i = 0; i < 3; i++) {
            assertEquals(List.of(), run("Steve", "tick"));
        }
        // The removal also empties npcs.json.
        assertEquals(0, json("npcs.json").size());
    }

    @Test
    void mirrorShowsEachViewerTheirOwnSkinAndNoneShowsNone() {
        // Alex joins near Steve so that both players get Bob's tab entry.
        host.line("join Alex 2 64 0");
        host.line("tick 10");
        steve("/npc skin Bob @mirror");
        assertTrue(tabEntry("Steve").contains("skin=Steve "), tabEntry("Steve"));
        // Clearing Alex's record makes tabEntry("Alex") read only packets sent after it.
        host.clear("Alex");
        steve("/npc skin Bob @mirror");
        assertTrue(tabEntry("Alex").contains("skin=Alex "), tabEntry("Alex"));
        assertTrue(steve("/npc info Bob").contains(" Skin: @mirror"));
        host.clear("Alex");
        steve("/npc skin Bob @none");
        for (String player : List.of("Steve", "Alex")) {
            // With @none, each viewer's entry ends unlisted.
            assertTrue(tabEntry(player).endsWith("listed=false}]]"), tabEntry(player));
        }
        assertTrue(steve("/npc info Bob").contains(" Skin: @none"));
    }
}
