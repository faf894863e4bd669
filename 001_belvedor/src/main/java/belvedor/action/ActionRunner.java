/*
 * Executes an NPC's action list for one player, one Run per click. start() copies the list and
 * steps it at once; only a chain that paused on a wait is kept in RUNS, where tick() counts down
 * its delay and resumes it. A Run looks the player up by UUID on every step and ends quietly if
 * they are offline. BLOCKED is shared state: isBlocked reads it, a block_until_done action fills
 * it, and it is emptied when that chain ends or when clear() runs on stop and reload.
 */
package belvedor.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import belvedor.Compat;
import belvedor.BelveDorMod;
import belvedor.Permissions;
import belvedor.npc.Npc;
import belvedor.text.Text;

/**
 * Runs an NPC's action chain for one player, in order, with waits and blocks spread across ticks.
 */
public final class ActionRunner {
    /**
     * Holds only waiting runs; a run is taken out while it executes and added back if it pauses
     * again.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /** "npcId|playerUuid" keys that currently block further clicks until their chain finishes. */
    private static final Set<String> BLOCKED = new HashSet<>();

    private ActionRunner() {}

    public static boolean isBlocked(Npc npc, class_3222 player) {
        return BLOCKED.contains(key(npc, player.method_5667()));
    }

    /**
     * The list is copied so execute_random_action can rewrite this run's list without changing the
     * NPC's stored actions.
     */
    public static void start(Npc npc, class_3222 player, List<NpcAction> actions) {
        if (actions.isEmpty()) {
            return;
        }
        Run run = new Run(npc, player.method_5667(), new ArrayList<>(actions));
        if (run.step(BelveDorMod.server())) {
            RUNS.add(run);
        }
    }

    /** Called every server tick; ages in-flight runs. */
    public static void tick(MinecraftServer server) {
        if (RUNS.isEmpty()) {
            return;
        }
        // Due runs are stepped only after removeIf finishes, because a step may add to RUNS, which
        // must not change while removeIf iterates it.
        List<Run> due = new ArrayList<>();
        RUNS.removeIf(run -> {
            // Pre-decrement: a run given waitTicks 20 becomes due on the 20th tick() after the
            // pause (19, 18, …, 0).
            if (--run.waitTicks > 0) {
                return false;
            }
            due.add(run);
            return true;
        });
        for (Run run : due) {
            if (run.step(server)) {
                RUNS.add(run);
            }
        }
    }

    public static void clear() {
        RUNS.clear();
        BLOCKED.clear();
    }

    /**
     * One key per NPC id and player UUID, so one player's block does not affect other players on
     * the same NPC.
     */
    private static String key(Npc npc, UUID player) {
        return npc.data().id + "|" + player;
    }

    private static final class Run {
        final Npc npc;
        final UUID playerId;
        final List<NpcAction> actions;
        /**
         * Advanced before the action runs, so a chain resumed after a wait continues with the
         * action after the wait.
         */
        int index = 0;
        int waitTicks = 0;
        /**
         * Set once a block_until_done has run, so this chain removes its key when it ends.
         */
        boolean blocking = false;

        Run(Npc npc, UUID playerId, List<NpcAction> actions) {
            this.npc = npc;
            this.playerId = playerId;
            this.actions = actions;
        }

        /** Runs actions until one delays; returns true if the chain should continue later. */
        boolean step(MinecraftServer server) {
            // Looked up again on every step; if the player left during a wait, the loop is
            // skipped, any block is lifted and the chain ends.
            class_3222 player = server.method_3760().method_14602(playerId);
            while (player != null && index < actions.size()) {
                NpcAction action = actions.get(index++);
                ActionType type = action.type();
                // Entries with an unknown type id are skipped without stopping the chain.
                if (type == null) {
                    continue;
                }
                // A null value is treated as empty before placeholders are replaced.
                String value = placeholders(action.value == null ? "" : action.value, player);

                switch (type) {
                    case MESSAGE -> player.method_43496(Text.parse(value));
                    case PLAYER_COMMAND -> run(server, player.method_5671(), value);
                    case PLAYER_COMMAND_AS_OP -> run(server, Compat.withOp(player.method_5671()), value);
                    case CONSOLE_COMMAND -> run(server, server.method_3739(), value);
                    case PLAY_SOUND -> {
                        // The value has the form sound, optional volume, optional pitch: "ding
                        // 0.5" runs "playsound ding master" plus the player's name, then "~ ~ ~
                        // 0.5 1"; a missing volume or pitch defaults to 1.
                        String[] parts = value.trim().split("\\s+");
                        String volume = parts.length > 1 ? parts[1] : "1";
                        String pitch = parts.length > 2 ? parts[2] : "1";
                        run(server, Compat.withOp(player.method_5671()).method_9217(), "playsound " + parts[0]
                                + " master " + player.method_5820() + " ~ ~ ~ " + volume + " " + pitch);
                    }
                    case NEED_PERMISSION -> {
                        // A leading ! inverts the check. Without it the chain fails when the
                        // player lacks the node; with it the chain fails when they have it. On
                        // failure the player gets the configured message and index jumps to the
                        // end.
                        boolean negate = value.startsWith("!");
                        String node = negate ? value.substring(1) : value;
                        if (Permissions.check(player, node.trim()) == negate) {
                            player.method_43496(Text.parse(BelveDorMod.config().noPermissionMessage));
                            index = actions.size(); // fail: skip the rest
                        }
                    }
                    case WAIT -> {
                        double seconds;
                        try {
                            seconds = Double.parseDouble(value.trim());
                        } catch (NumberFormatException e) {
                            seconds = 1.0;
                        }
                        // Seconds become ticks at 20 per second, rounded, with a minimum of 1:
                        // "1.5" gives 30, "0" gives 1, and an unparsable value waits 20.
                        waitTicks = Math.max(1, (int) Math.round(seconds * 20.0));
                        // Returning true keeps the run in RUNS until tick() resumes it.
                        return true; // pause here
                    }
                    case EXECUTE_RANDOM_ACTION -> {
                        // Picks one action from those after this one and discards the rest. With 3
                        // remaining, nextInt(3) chooses one, the tail is cleared, and the pick
                        // becomes the only action left.
                        int remaining = actions.size() - index;
                        if (remaining > 0) {
                            NpcAction pick = actions.get(index + ThreadLocalRandom.current().nextInt(remaining));
                            actions.subList(index, actions.size()).clear();
                            actions.add(pick);
                        }
                    }
                    case BLOCK_UNTIL_DONE -> {
                        blocking = true;
                        BLOCKED.add(key(npc, playerId));
                    }
                }
            }

            // Reached when the list is exhausted, a permission check failed or the player is gone.
            // The block lifts only here, so a chain paused on a wait keeps blocking.
            if (blocking) {
                BLOCKED.remove(key(npc, playerId));
            }
            return false;
        }

        /** Runs a command as the given source, tolerating a leading slash. */
        private static void run(MinecraftServer server, class_2168 source, String command) {
            // Strips one leading slash so values may be written as typed in chat.
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            server.method_3734().method_44252(source, command);
        }

        /**
         * {player} and {player_name} both give the player's name, and {npc} and {npc_name} both
         * give the NPC's name; replacements run in this order on the whole text.
         */
        private String placeholders(String text, class_3222 player) {
            return text
                    .replace("{player}", player.method_5820())
                    .replace("{player_name}", player.method_5820())
                    .replace("{player_uuid}", player.method_5667().toString())
                    .replace("{player_world}", Compat.levelId((class_3218) player.method_37908()))
                    .replace("{npc}", npc.data().name)
                    .replace("{npc_name}", npc.data().name);
        }
    }
}
