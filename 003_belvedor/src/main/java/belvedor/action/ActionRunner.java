/*
 * Runs an NPC's action list for one player, from the top, until a wait or the end of the list. A
 * run that hits a wait stays in RUNS, and tick() resumes it from the next entry once its tick
 * count runs out. BLOCKED holds npc|player keys for runs started by a block-until-done entry. A
 * key stays there across waits and is removed only when the run finishes. clear() drops both
 * collections.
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
 * Plays an NPC's on-click action list for a player.
 *
 * Entries run until a wait action, which pauses the run across server ticks.
 * Block-until-done and random actions are handled here as well.
 */
public final class ActionRunner {
    /**
     * Only runs paused by a wait are kept here; a run that finishes in one step is never added.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * Keys come from key(), so a block applies to one NPC and one player pair.
     */
    private static final Set<String> BLOCKED = new HashSet<>();

    private ActionRunner() {}

    public static boolean isBlocked(Npc npc, class_3222 player) {
        return BLOCKED.contains(key(npc, player.method_5667()));
    }

    public static void start(Npc npc, class_3222 player, List<NpcAction> actions) {
        if (actions.isEmpty()) return;
        // The list is copied because EXECUTE_RANDOM_ACTION rewrites it, and the caller's list must
        // stay as it was.
        Run run = new Run(npc, player.method_5667(), new ArrayList<>(actions));
        if (run.step(BelveDorMod.server())) RUNS.add(run);
    }

    public static void tick(MinecraftServer server) {
        if (RUNS.isEmpty()) return;
        List<Run> due = new ArrayList<>();
        // Due runs are collected and stepped after removeIf finishes, because a run that waits
        // again is re-added to RUNS, which cannot change during removeIf. Example: a 0.5 s wait
        // sets waitTicks to 10, so the run is stepped again on the tenth tick after.
        RUNS.removeIf(run -> {
            if (--run.waitTicks > 0) return false;
            due.add(run);
            return true;
        });
        for (Run run : due)
            if (run.step(server)) RUNS.add(run);
    }

    public static void clear() {
        RUNS.clear();
        BLOCKED.clear();
    }

    private static String key(Npc npc, UUID player) { return npc.data().id + "|" + player; }

    private static final class Run {
        final Npc npc;
        final UUID playerId;
        final List<NpcAction> actions;
        int index = 0;
        /**
         * Ticks left before the next step; only a WAIT entry sets it.
         */
        int waitTicks = 0;
        boolean blocking = false;

        Run(Npc npc, UUID playerId, List<NpcAction> actions) {
            this.npc = npc;
            this.playerId = playerId;
            this.actions = actions;
        }

        /** Runs entries until one demands a delay or the list ends. Returns true to be re-ticked. */
        boolean step(MinecraftServer server) {
            // If the player is offline, the loop does not run, any block is released and the run
            // is dropped.
            class_3222 player = server.method_3760().method_14602(playerId);
            while (player != null && index < actions.size()) {
                NpcAction action = actions.get(index++);
                ActionType type = action.type();
                // Entries with no known type are skipped silently.
                if (type == null) continue;
                String value = placeholders(action.value == null ? "" : action.value, player);

                switch (type) {
                    case MESSAGE -> player.method_64398(Text.parse(value));
                    case PLAYER_COMMAND -> run(server, player.method_64396(), value);
                    case PLAYER_COMMAND_AS_OP -> run(server, Compat.withOp(player.method_64396()), value);
                    case CONSOLE_COMMAND -> run(server, server.method_3739(), value);
                    case PLAY_SOUND -> {
                        // The value is "sound [volume] [pitch]", and volume and pitch default to
                        // 1. Example: "x 0.5" becomes "playsound x master <name> ~ ~ ~ 0.5 1".
                        String[] parts = value.trim().split("\\s+");
                        String volume = parts.length > 1 ? parts[1] : "1";
                        String pitch = parts.length > 2 ? parts[2] : "1";
                        run(server, Compat.withOp(player.method_64396()).method_9217(), "playsound " + parts[0] + " master "
                            + player.method_5820() + " ~ ~ ~ " + volume + " " + pitch);
                    }
                    case NEED_PERMISSION -> {
                        boolean negate = value.startsWith("!");
                        String node = negate ? value.substring(1) : value;
                        // check is true when the player has the node. A leading "!" makes the
                        // entry require that the player lacks it. On failure, index jumps to the
                        // end so no later entry runs.
                        if (Permissions.check(player, node.trim()) == negate) {
                            player.method_64398(Text.parse(BelveDorMod.config().noPermissionMessage));
                            index = actions.size();
                        }
                    }
                    case WAIT -> {
                        double seconds;
                        try {
                            seconds = Double.parseDouble(value.trim());
                        } catch (NumberFormatException e) {
                            seconds = 1.0;
                        }
                        // Seconds become ticks at 20 per second, with at least 1. Example: 0.01
                        // rounds to 0, so it runs next tick. A value that is not a number waits 20
                        // ticks.
                        waitTicks = Math.max(1, (int) Math.round(seconds * 20));
                        return true;
                    }
                    case EXECUTE_RANDOM_ACTION -> {
                        int remaining = actions.size() - index;
                        if (remaining > 0) {
                            // Example: for [RANDOM, A, B, C], index is 1, remaining is 3, and the
                            // list becomes [RANDOM, picked], so only the pick runs and the run
                            // then ends.
                            NpcAction pick = actions.get(index + ThreadLocalRandom.current().nextInt(remaining));
                            actions.subList(index, actions.size()).clear();
                            actions.add(pick);
                        }
                    }
                    case BLOCK_UNTIL_DONE -> {
                        // blocking outlives waits because returning true above skips the release
                        // below.
                        blocking = true;
                        BLOCKED.add(key(npc, playerId));
                    }
                }
            }
            if (blocking) BLOCKED.remove(key(npc, playerId));
            return false;
        }

        private static void run(MinecraftServer server, class_2168 source, String command) {
            // One leading slash is stripped so values can be written as typed in chat.
            if (command.startsWith("/")) command = command.substring(1);
            server.method_3734().method_44252(source, command);
        }

        private String placeholders(String s, class_3222 player) {
            // {player} and {player_name} give the same name, as do {npc} and {npc_name}.
            return s.replace("{player}", player.method_5820())
                    .replace("{player_name}", player.method_5820())
                    .replace("{player_uuid}", player.method_5667().toString())
                    .replace("{player_world}", Compat.levelId((class_3218) player.method_37908()))
                    .replace("{npc}", npc.data().name)
                    .replace("{npc_name}", npc.data().name);
        }
    }
}
