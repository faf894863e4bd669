// Stand-in for Minecraft's PlayerPositionLookS2CPacket (intermediary class_2708): sets the client
// player's position and rotation (after a teleport).
package net.minecraft;

public record class_2708(String world, double x, double y, double z, float yaw, float pitch)
        implements class_2596<Object> {
    @Override
    public String toString() {
        return "PlayerPosition[world=" + world + ", pos=(" + x + ", " + y + ", " + z + "), yaw=" + yaw
                + ", pitch=" + pitch + "]";
    }
}
