// Stand-in for Minecraft's AbstractTeam (intermediary class_270): the team base with its member
// list and the collision and name-tag visibility rules (nested class_271 and class_272).
package net.minecraft;

import java.util.Collection;

public abstract class class_270 {
    /** The names of the team's members (mutable). */
    public abstract Collection<String> method_1204();

    /** Stand-in for AbstractTeam.CollisionRule: the wire name and id of each rule. */
    public enum class_271 {
        field_1437("always", 0),
        field_1435("never", 1),
        field_1434("pushOtherTeams", 2),
        field_1440("pushOwnTeam", 3);

        public final String name;
        public final int id;

        class_271(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    /** Stand-in for AbstractTeam.VisibilityRule: the wire name and id of each rule. */
    public enum class_272 {
        field_1442("always", 0),
        field_1443("never", 1),
        field_1444("hideForOtherTeams", 2),
        field_1446("hideForOwnTeam", 3);

        public final String name;
        public final int id;

        class_272(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }
}
