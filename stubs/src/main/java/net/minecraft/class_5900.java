// Stand-in for Minecraft's TeamS2CPacket (intermediary class_5900): adds, updates or removes a
// scoreboard team on a client.
package net.minecraft;

import java.util.List;

public class class_5900 implements class_2596<Object> {
    private final String text;

    private class_5900(String text) {
        this.text = text;
    }

    /** updateTeam: "add" with the members when updatePlayers, else "update" of the team's settings. */
    public static class_5900 method_34172(class_268 team, boolean updatePlayers) {
        return new class_5900("Team[name=" + team.name() + ", " + (updatePlayers ? "add" : "update")
                + ", nameTagVisibility=" + team.nameTagVisibility().name + ", collision=" + team.collisionRule().name
                + ", color=" + team.color().method_537()
                + (updatePlayers ? ", players=" + List.copyOf(team.method_1204()) : "") + "]");
    }

    /** updateRemovedTeam. */
    public static class_5900 method_34170(class_268 team) {
        return new class_5900("Team[name=" + team.name() + ", remove]");
    }

    @Override
    public String toString() {
        return text;
    }
}
