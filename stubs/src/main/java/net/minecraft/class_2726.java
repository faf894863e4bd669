// Stand-in for Minecraft's EntitySetHeadYawS2CPacket (intermediary class_2726): an entity's head
// yaw; read from a buffer (VarInt id, byte angle) by its codec.
package net.minecraft;

public class class_2726 implements class_2596<Object> {
    public static final class_9139<class_2540, class_2726> field_47963 = class_9139.of(
            (buf, packet) -> buf.method_10804(packet.id).method_52997(packet.headYaw),
            buf -> new class_2726(buf.readVarInt(), buf.readByte()));

    private final int id;
    private final byte headYaw;

    private class_2726(int id, byte headYaw) {
        this.id = id;
        this.headYaw = headYaw;
    }

    @Override
    public String toString() {
        return "EntityHeadYaw[id=" + id + ", headYaw=" + class_2684.degrees(headYaw) + "]";
    }
}
