// Stand-in for Minecraft's EntityS2CPacket (intermediary class_2684): an entity's relative move or
// rotation; only the Rotate form (class_2687) is used.
package net.minecraft;

public abstract class class_2684 implements class_2596<Object> {
    protected final int id;
    protected final byte yaw;
    protected final byte pitch;
    protected final boolean onGround;

    protected class_2684(int id, byte yaw, byte pitch, boolean onGround) {
        this.id = id;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    /** A wire angle (1/256 of a turn) in degrees. */
    static float degrees(byte angle) {
        return angle * 360.0f / 256.0f;
    }

    /** Stand-in for EntityS2CPacket.Rotate: new yaw and pitch of an entity. */
    public static class class_2687 extends class_2684 {
        public class_2687(int id, byte yaw, byte pitch, boolean onGround) {
            super(id, yaw, pitch, onGround);
        }

        @Override
        public String toString() {
            return "EntityRotate[id=" + id + ", yaw=" + degrees(yaw) + ", pitch=" + degrees(pitch)
                    + ", onGround=" + onGround + "]";
        }
    }
}
