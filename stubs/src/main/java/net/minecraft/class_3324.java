// Stand-in for Minecraft's PlayerManager (intermediary class_3324): the online players and the
// operator list.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Set<UUID> operators = new HashSet<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** Sends a message to every player and the console. */
    public void broadcast(class_2561 message) {
        for (class_3222 player : players) {
            player.method_43496(message);
        }
        server.sendConsoleMessage(message);
    }

    /** getPlayerList: the live list of online players. */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getPlayer by UUID, or null when offline. */
    public class_3222 method_14602(UUID id) {
        for (class_3222 p : players) {
            if (p.method_5667().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The online player with this name (ignoring case), or null. */
    public class_3222 getPlayer(String name) {
        for (class_3222 p : players) {
            if (p.method_5820().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public void add(class_3222 player) {
        players.add(player);
    }

    public void remove(class_3222 player) {
        players.remove(player);
    }

    public boolean isOperator(UUID id) {
        return operators.contains(id);
    }

    /** Adds or removes an operator; false when nothing changed. */
    public boolean setOperator(UUID id, boolean op) {
        return op ? operators.add(id) : operators.remove(id);
    }
}
