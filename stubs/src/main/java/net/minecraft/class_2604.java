// Stand-in for Minecraft's EntitySpawnS2CPacket (intermediary class_2604): tells a client an entity
// of a type appeared at a position.
package net.minecraft;

import java.util.UUID;

public class class_2604 implements class_2596<Object> {
    private final int id;
    private final UUID uuid;
    private final double x;
    private final double y;
    private final double z;
    /**
     * Pitch and yaw here, and the head yaw below, are kept exactly as passed. The game's packet
     * stores each one as a byte of 1/256 turn, so a client receives rounded angles.
     */
    private final float pitch;
    private final float yaw;
    private final class_1299<?> type;
    private final int entityData;
    private final class_243 velocity;
    private final double headYaw;

    public class_2604(int id, UUID uuid, double x, double y, double z, float pitch, float yaw,
                      class_1299<?> type, int entityData, class_243 velocity, double headYaw) {
        this.id = id;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
        this.type = type;
        this.entityData = entityData;
        this.velocity = velocity;
        this.headYaw = headYaw;
    }

    @Override
    public String toString() {
        String extra = (entityData != 0 ? ", data=" + entityData : "")
                + (velocity.method_1025(class_243.field_1353) != 0
                ? ", velocity=(" + velocity.field_1352 + ", " + velocity.field_1351 + ", " + velocity.field_1350 + ")" : "");
        return "EntitySpawn[id=" + id + ", uuid=" + uuid + ", type=" + class_7923.field_41177.method_10221(type)
                + ", pos=(" + x + ", " + y + ", " + z + "), yaw=" + yaw + ", pitch=" + pitch
                + ", headYaw=" + (float) headYaw + extra + "]";
    }
}
