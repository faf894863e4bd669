package belvedor.npc;

import java.util.Set;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_3222;

/** Anything the manager can show/hide/update for a viewer (NPCs and holograms). */
public interface Tracked {
    /**
     * Compared by equality with the viewer's level id each visibility pass.
     */
    String world();

    class_243 position();

    double visibilityDistance();

    Set<UUID> viewers();

    void spawn(class_3222 player);

    void despawn(class_3222 player);

    /**
     * Called when a player's object or level changes, so the next pass spawns again.
     */
    void forgetViewer(UUID viewer);

    /**
     * Called on disconnect.
     */
    void forgetCompletely(UUID player);

    void tickViewer(class_3222 player, int tick);
}
