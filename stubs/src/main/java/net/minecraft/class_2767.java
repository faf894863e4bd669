// Stand-in for Minecraft's PlaySoundS2CPacket (intermediary class_2767): plays a sound at a
// position on a client (sent by the playsound command).
package net.minecraft;

public record class_2767(class_2960 sound, String category, double x, double y, double z, float volume, float pitch)
        implements class_2596<Object> {
    @Override
    public String toString() {
        return "PlaySound[sound=" + sound + ", category=" + category + ", pos=(" + x + ", " + y + ", " + z
                + "), volume=" + volume + ", pitch=" + pitch + "]";
    }
}
