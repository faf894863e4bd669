// Stand-in for Minecraft's Team (intermediary class_268): a named scoreboard team with members,
// name-tag visibility, collision rule and colour.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class class_268 extends class_270 {
    private final class_269 scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private class_272 nameTagVisibility = class_272.field_1442;
    private class_271 collisionRule = class_271.field_1437;
    private class_124 color = class_124.field_1070;

    public class_268(class_269 scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public Collection<String> method_1204() {
        return players;
    }

    /**
     * This setter and the two below only store the value. The game's team setters also tell the
     * owning scoreboard that the team changed.
     */
    public void method_1149(class_272 rule) {
        this.nameTagVisibility = rule;
    }

    public void method_1145(class_271 rule) {
        this.collisionRule = rule;
    }

    public void method_1141(class_124 color) {
        this.color = color;
    }

    public String name() {
        return name;
    }

    public class_272 nameTagVisibility() {
        return nameTagVisibility;
    }

    public class_271 collisionRule() {
        return collisionRule;
    }

    public class_124 color() {
        return color;
    }
}
