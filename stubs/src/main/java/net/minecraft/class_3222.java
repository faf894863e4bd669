// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a connected player with its
// network handler, command source (op = level 4, else 0), received messages and teleport.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import standin.host.TextMarkup;

public class class_3222 extends class_1657 {
    public class_3244 field_13987;
    private final MinecraftServer server;
    private final List<class_2561> messages = new ArrayList<>();

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
        this.field_13987 = new class_3244(server, this);
    }

    public int permissionLevel() {
        return server.method_3760().isOperator(method_5667()) ? 4 : 0;
    }

    /** getCommandSource (1.21.1 shape): at the player's position and permission level. */
    public class_2168 method_5671() {
        return new class_2168(server, this::method_43496, method_19538(), method_51469(), permissionLevel(),
                method_5820(), this, false);
    }

    /** getCommandSource (1.21.2+ shape). */
    public class_2168 method_64396() {
        return method_5671();
    }

    /** sendMessage (1.21.1 shape): the client shows it (recorded and printed). */
    public void method_43496(class_2561 message) {
        messages.add(message);
        server.print(method_5820(), TextMarkup.markup(message));
    }

    /** sendMessage (1.21.2+ shape). */
    public void method_64398(class_2561 message) {
        method_43496(message);
    }

    /** The messages this player received so far. */
    public List<class_2561> messages() {
        return messages;
    }

    /** getServerWorld. */
    public class_3218 method_51469() {
        return (class_3218) world;
    }

    /**
     * teleport (1.21.1 shape): moves the player (flagged coordinates are offsets from the current
     * ones) and tells the client where it is now.
     */
    public boolean method_48105(class_3218 world, double x, double y, double z, Set<class_2709> flags,
                                float yaw, float pitch) {
        move(world, flags.contains(class_2709.field_12400) ? this.x + x : x,
                flags.contains(class_2709.field_12398) ? this.y + y : y,
                flags.contains(class_2709.field_12403) ? this.z + z : z,
                flags.contains(class_2709.field_12401) ? this.yaw + yaw : yaw,
                flags.contains(class_2709.field_12397) ? this.pitch + pitch : pitch);
        field_13987.method_14364(new class_2708(world.toString(), this.x, this.y, this.z, this.yaw, this.pitch));
        return true;
    }

    /** teleport (1.21.2+ shape). */
    public boolean method_48105(class_3218 world, double x, double y, double z, Set<class_2709> flags,
                                float yaw, float pitch, boolean resetCamera) {
        return method_48105(world, x, y, z, flags, yaw, pitch);
    }

    /** Sets the world, position and rotation (a client move or a teleport). */
    public void move(class_3218 world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
