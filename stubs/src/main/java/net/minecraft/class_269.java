// Stand-in for Minecraft's Scoreboard (intermediary class_269): the scoreboard a team belongs to;
// the mod builds a detached one only to own its packet-only teams.
package net.minecraft;

public class class_269 {
    public class_269() {}
}
