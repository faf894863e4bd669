package belvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LifecycleTest extends HostTest {
    @Test
    void startRegistersCommandsAndStopSavesBothFiles() throws Exception {
        assertTrue(last(steve("/npc version")).contains("on Minecraft " + BelveDorMod.MINECRAFT));
        steve("/npc create Bob");
        steve("/holo create Sign Hello");
        host.stop();
        assertEquals("Bob", json("npcs.json").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Sign", json("holograms.json").get(0).getAsJsonObject().get("name").getAsString());
    }
}
