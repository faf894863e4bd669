// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): a player's
// connection; every packet sent to the client is recorded and printed, and the client's entity
// interactions arrive here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    public class_3222 field_14140;
    private final MinecraftServer server;
    private final List<class_2596<?>> packets = new ArrayList<>();

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
    }

    /** sendPacket: the client receives it (recorded and printed). */
    public void method_14364(class_2596<?> packet) {
        packets.add(packet);
        server.print(field_14140.method_5820(), "<- " + packet);
    }

    /**
     * onPlayerInteractEntity: the vanilla path finds the entity among the players of the player's
     * world; interacting with or attacking another player has no further effect in the stand-in.
     */
    public void method_12062(class_2824 packet) {
        for (class_3222 target : field_14140.method_51469().players()) {
            if (target.getId() == packet.entityId() && target != field_14140) {
                return;
            }
        }
    }

    /** The packets sent to this client so far. */
    public List<class_2596<?>> packets() {
        return packets;
    }
}
