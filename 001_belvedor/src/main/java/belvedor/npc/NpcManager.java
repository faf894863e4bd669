/*
 * Keeps the loaded NPCs in two indexes, one by lowercased name and one by entity id, and persists
 * their NpcData as a JSON list through Gson. add, remove and rename keep the indexes in step and
 * set the dirty flag; load rebuilds everything from the file, and save clears the flag only after
 * the file has been replaced. tick must run once per server tick: it merges NPCs and holograms
 * into one Tracked list, spawns, despawns and updates them per player, and autosaves. onDisconnect
 * must run when a player leaves, so that a rejoin counts as a new viewer.
 */
package belvedor.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import belvedor.Compat;
import belvedor.BelveDorMod;

/** Owns all NPCs, persistence and per-server-tick visibility updates for NPCs and holograms. */
public class NpcManager {
    /**
     * HTML escaping is off, so characters such as '<' in names and formatting tags are written as
     * they are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;
    private final Map<String, Npc> byName = new LinkedHashMap<>();
    private final Map<Integer, Npc> byEntityId = new HashMap<>();
    // each viewer's last seen (player instance, level); a mismatch triggers a full hide-and-respawn.
    private record ViewerState(class_3222 player, class_3218 level) {}
    private final Map<UUID, ViewerState> viewerStates = new HashMap<>();
    private boolean dirty = false;
    /**
     * Counts ticks since construction; the visibility pass, the per-viewer updates and the
     * autosave interval are all taken as multiples of it.
     */
    private int tick = 0;

    public NpcManager(Path file) {
        this.file = file;
    }


    public Collection<Npc> all() {
        return byName.values();
    }

    public Npc get(String name) {
        // Keys are stored lowercased, so lookups ignore case: get("Guard") finds an NPC added as
        // "guard"; a null name throws NullPointerException.
        return byName.get(name.toLowerCase());
    }

    public Npc byEntityId(int id) {
        return byEntityId.get(id);
    }

    public Npc add(NpcData data) {
        Npc npc = new Npc(data);
        byName.put(data.name.toLowerCase(), npc);
        byEntityId.put(npc.entityId(), npc);
        markDirty();
        return npc;
    }

    public void remove(Npc npc) {
        npc.destroy();
        byName.remove(npc.data().name.toLowerCase());
        byEntityId.remove(npc.entityId());
        markDirty();
    }

    public void rename(Npc npc, String newName) {
        // The old key has to be removed while the data still holds the old name, otherwise a stale
        // entry would stay in byName.
        byName.remove(npc.data().name.toLowerCase());
        npc.data().name = newName;
        byName.put(newName.toLowerCase(), npc);
        markDirty();
    }

    public void markDirty() {
        this.dirty = true;
    }

    // ---- persistence ------------------------------------------------------

    public void load() {
        for (Npc npc : new ArrayList<>(byName.values())) {
            npc.destroy();
        }
        byName.clear();
        byEntityId.clear();
        if (!Files.exists(file)) {
            return;
        }
        try {
            List<NpcData> list = GSON.fromJson(Files.readString(file), new TypeToken<List<NpcData>>() {
            }.getType());
            if (list != null) {
                for (NpcData data : list) {
                    // Entries without an id get a random UUID; because dirty is reset below, that
                    // id reaches the file only after some later change causes a save.
                    if (data.id == null) {
                        data.id = UUID.randomUUID().toString();
                    }
                    add(data);
                }
            }
            dirty = false;
            BelveDorMod.LOGGER.info("Loaded {} NPCs", byName.size());
        } catch (Exception e) {
            // Whatever was added before a read or parse error stays loaded, but the manager is
            // left clean, and the file is copied aside, as the next save writes only that part.
            BelveDorMod.LOGGER.error("Could not load {}", file, e);
            dirty = false;
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception copyError) {
                BelveDorMod.LOGGER.error("Could not copy {}", file, copyError);
            }
        }
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            List<NpcData> list = byName.values().stream().map(Npc::data).toList();
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // Writing a .tmp sibling first and then moving it over the target with ATOMIC_MOVE
            // means a failed write never leaves a half-written file in place.
            Files.writeString(tmp, GSON.toJson(list));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (Exception e) {
            // On failure dirty stays true, so the next autosave interval tries again.
            BelveDorMod.LOGGER.error("Could not save {}", file, e);
        }
    }

    // ---- ticking ----------------------------------------------------------

    /** Called once per server tick. */
    public void tick(MinecraftServer server) {
        tick++;
        // Visibility is rechecked on every 10th tick, e.g. tick 30 but not tick 31, unless a
        // viewer change below forces a pass.
        boolean visibilityPass = tick % 10 == 0;
        // a new player instance or level for the same id: hide-respawn by invalidating the viewer sets
        List<Tracked> all = tracked();
        for (class_3222 player : server.method_3760().method_14571()) {
            class_3218 level = (class_3218) player.method_37908();
            ViewerState state = viewerStates.get(player.method_5667());
            // This compares references: the same UUID with a different player object or a
            // different level counts as a change.
            if (state != null && state.player == player && state.level == level) {
                continue;
            }
            for (Tracked t : all) {
                t.forgetViewer(player.method_5667());
            }
            viewerStates.put(player.method_5667(), new ViewerState(player, level));
            // Forcing the pass lets the second loop respawn objects for this player in this same
            // tick instead of waiting up to nine ticks.
            visibilityPass = true;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            String levelId = Compat.levelId((class_3218) player.method_37908());
            for (Tracked t : all) {
                boolean visible = t.viewers().contains(player.method_5667());
                if (visibilityPass) {
                    // The method_1025 result is compared against the squared distance, so no
                    // square root is needed: with a distance of 48, a result of 1600 passes
                    // because 1600 <= 2304.
                    boolean should = t.world().equals(levelId)
                            && player.method_19538().method_1025(t.position()) <= sq(t.visibilityDistance());
                    if (should && !visible) {
                        t.spawn(player);
                    } else if (!should && visible) {
                        t.despawn(player);
                    }
                    // Using the new state lets an object that was just spawned get its per-viewer
                    // update in the same tick, and skips one that was just despawned.
                    visible = should;
                }
                if (visible && tick % 2 == 0) { // per-viewer updates every other tick
                    t.tickViewer(player, tick);
                }
            }
        }
        // autosave every autosaveMinutes while dirty
        int autosave = BelveDorMod.config().autosaveMinutes;
        // The interval is autosaveMinutes*60*20 ticks, e.g. 5 minutes means every 6000th tick;
        // zero or a negative value turns autosave off, and a clean manager skips the save.
        if (dirty && autosave > 0 && tick % (autosave * 60 * 20) == 0) {
            save();
        }
    }

    /** Forgets a player that left. */
    public void onDisconnect(UUID player) {
        // Dropping the state makes a rejoin look like a new viewer, which forces a visibility pass
        // in tick.
        this.viewerStates.remove(player);
        for (Tracked t : tracked()) {
            t.forgetCompletely(player);
        }
    }

    private List<Tracked> tracked() {
        // A fresh list on each call, NPCs first and then holograms, so tick can hold it across
        // both of its loops.
        List<Tracked> list = new ArrayList<>(byName.values());
        list.addAll(BelveDorMod.holograms().all());
        return list;
    }

    private static double sq(double d) {
        return d * d;
    }
}
