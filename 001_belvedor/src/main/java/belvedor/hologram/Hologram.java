/*
 * Shows a hologram to players without any server-side entity: each viewer is sent a class_2604
 * packet and a class_2739 entity-data packet built from the HologramData, all through that
 * viewer's field_13987 connection. The entity id and UUID are fixed when the object is built, so
 * every spawn, update and despawn refers to the same client entity. The viewers set records who
 * was sent a spawn and not yet a despawn or forget. refresh and destroy go through that set, and
 * tickViewer re-sends only the text for its timed updates.
 */
package belvedor.hologram;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2604;
import net.minecraft.class_2716;
import net.minecraft.class_2739;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import belvedor.Compat;
import belvedor.BelveDorMod;
import belvedor.mixin.DisplayAccessor;
import belvedor.mixin.EntityAccessor;
import belvedor.mixin.TextDisplayAccessor;
import belvedor.npc.Tracked;
import belvedor.text.Text;

import org.joml.Vector3f;

/** A Display-entity hologram. Uses a TEXT_DISPLAY; scale & background set as entity data. */
public class Hologram implements Tracked {

    /**
     * billboardByte maps these names; "center" has no case of its own and takes the default value
     * 3.
     */
    public static final List<String> BILLBOARDS = List.of("center", "fixed", "vertical", "horizontal");
    /**
     * Only "left" and "right" set a style bit in entityData; "center" sets neither.
     */
    public static final List<String> ALIGNMENTS = List.of("center", "left", "right");

    private final HologramData data;
    /**
     * Drawn with incrementAndGet from the shared counter EntityAccessor exposes, so the id is not
     * handed out by any other draw on that counter.
     */
    private final int entityId = EntityAccessor.npcs$entityCounter().incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    /**
     * UUIDs that were spawned and not yet despawned or forgotten; refresh and destroy only reach
     * players listed here.
     */
    private final Set<UUID> viewers = new HashSet<>();

    public Hologram(HologramData data) {
        this.data = data;
    }

    public HologramData data() { return data; }

    @Override public String world() { return data.world; }

    @Override
    public class_243 position() {
        return new class_243(data.x, data.y, data.z);
    }

    @Override
    public double visibilityDistance() {
        // Any value of zero or below falls back to the config, so the stored default -1 and also 0
        // both use BelveDorMod.config().visibilityDistance.
        return data.visibilityDistance > 0 ? data.visibilityDistance : BelveDorMod.config().visibilityDistance;
    }

    @Override
    public Set<UUID> viewers() {
        return viewers;
    }

    @Override
    public void spawn(class_3222 viewer) {
        // Recorded before the packets go out; since this is a set, spawning the same viewer twice
        // leaves one entry.
        viewers.add(viewer.method_5667());
        viewer.field_13987.method_14364(new class_2604(
                entityId, uuid, data.x, data.y, data.z, data.pitch, data.yaw,
                class_1299.field_42457, 0, class_243.field_1353, data.yaw));
        // Sent after the spawn packet, which is what introduces entityId to this viewer.
        viewer.field_13987.method_14364(new class_2739(entityId, entityData(viewer)));
    }

    @Override
    public void despawn(class_3222 viewer) {
        viewers.remove(viewer.method_5667());
        viewer.field_13987.method_14364(new class_2716(entityId));
    }

    @Override
    public void forgetViewer(UUID viewer) {
        // Only drops the record and sends no packet, so any entity the client still has stays
        // there.
        viewers.remove(viewer);
    }

    @Override
    public void forgetCompletely(UUID viewer) {
        viewers.remove(viewer);
    }

    @Override
    public void tickViewer(class_3222 viewer, int tick) {
        // updateInterval is in seconds and tick advances 20 per second, so 5 gives a period of 100
        // and sends on ticks 0, 100, 200. The 0 check both turns updates off and keeps the modulus
        // from being zero.
        if (data.updateInterval > 0 && tick % (data.updateInterval * 20) == 0) {
            viewer.field_13987.method_14364(new class_2739(entityId,
                    List.of(value(TextDisplayAccessor.npcs$text(), text(viewer)))));
        }
    }

    /**
     * Iterates a copy because despawn and spawn remove and re-add entries in viewers. Ids for
     * which method_14602 returns null are dropped rather than re-sent.
     */
    public void refresh() {
        MinecraftServer server = BelveDorMod.server();
        if (server == null) {
            return;
        }
        for (UUID id : new ArrayList<>(viewers)) {
            class_3222 player = server.method_3760().method_14602(id);
            if (player == null) {
                viewers.remove(id);
            } else {
                despawn(player);
                spawn(player);
            }
        }
    }

    /**
     * Sends despawns but leaves viewers as it is, and ids that have no player are skipped.
     * HologramManager calls this before it removes or reloads holograms.
     */
    void destroy() {
        MinecraftServer server = BelveDorMod.server();
        if (server == null) {
            return;
        }
        for (UUID id : new ArrayList<>(viewers)) {
            class_3222 player = server.method_3760().method_14602(id);
            if (player != null) {
                despawn(player);
            }
        }
    }

    /**
     * Text and billboard are always sent, while the other entries go only when they differ from
     * 1.0 scale, a null background, width 200 or zero flags. For example, textShadow with "right"
     * alignment gives 0x1 | 0x10 = 0x11.
     */
    private List<class_2945.class_7834<?>> entityData(class_3222 viewer) {
        List<class_2945.class_7834<?>> list = new ArrayList<>();
        list.add(value(TextDisplayAccessor.npcs$text(), text(viewer)));
        list.add(value(DisplayAccessor.npcs$billboard(), billboardByte(data.billboard)));
        if (data.scale != 1.0f) {
            list.add(value(DisplayAccessor.npcs$scale(), new Vector3f(data.scale, data.scale, data.scale)));
        }
        Integer background = background(data.background);
        if (background != null) {
            list.add(value(TextDisplayAccessor.npcs$background(), background));
        }
        if (data.lineWidth != 200) {
            list.add(value(TextDisplayAccessor.npcs$lineWidth(), data.lineWidth));
        }
        byte flags = 0;
        if (data.textShadow) {
            flags |= 0x1;
        }
        if (data.seeThrough) {
            flags |= 0x2;
        }
        if ("left".equals(data.alignment)) {
            flags |= 0x8;
        }
        if ("right".equals(data.alignment)) {
            flags |= 0x10;
        }
        if (flags != 0) {
            list.add(value(TextDisplayAccessor.npcs$styleFlags(), flags));
        }
        return list;
    }

    public class_2561 text(class_3222 viewer) {
        MinecraftServer server = viewer.method_37908().method_8503();
        // The lines are joined with a "<newline>" token and the placeholders are then replaced in
        // the joined string before Text.parse runs. For example, ["{online}/{max_players}"] with 3
        // of 20 gives "3/20", and level id "minecraft:overworld" gives "overworld".
        String joined = String.join("<newline>", data.lines)
                .replace("{player}", viewer.method_5820())
                .replace("{online}", String.valueOf(server.method_3788()))
                .replace("{max_players}", String.valueOf(server.method_3802()))
                .replace("{world}", Compat.levelId((class_3218) viewer.method_37908())
                        .replace("minecraft:", ""));
        return Text.parse(joined);
    }

    @SuppressWarnings("unchecked")
    private static <T> class_2945.class_7834<T> value(class_2940<?> accessor, Object value) {
        // Both casts are unchecked, so the boxed value has to match the key's type, such as Byte
        // for the style flags and Integer for the background; nothing here checks that.
        return class_2945.class_7834.method_46360((class_2940<T>) accessor, (T) value);
    }

    private static byte billboardByte(String billboard) {
        // Any name that isn't listed, "center" included, gives 3; a null name throws
        // NullPointerException from the string switch.
        return switch (billboard) {
            case "fixed" -> (byte) 0;
            case "vertical" -> (byte) 1;
            case "horizontal" -> (byte) 2;
            default -> (byte) 3;
        };
    }

    /** @return a packed ARGB background, or null to keep the version default */
    public static Integer background(String raw) {
        // The input is trimmed and lowercased before any match, so " Default " and "#ff00AA" are
        // both accepted.
        String key = raw == null ? "default" : raw.trim().toLowerCase(Locale.ROOT);
        if (key.equals("default")) {
            return null;
        }
        if (key.equals("transparent") || key.equals("none")) {
            // 0 is ARGB with zero alpha, which is fully clear.
            return 0;
        }
        if (key.startsWith("#")) {
            String hex = key.substring(1);
            if (hex.length() != 6 && hex.length() != 8) {
                throw new IllegalArgumentException("Use #RRGGBB or #AARRGGBB");
            }
            // Parsed as a long because eight digits can go past Integer.MAX_VALUE; for example
            // "#80000000" is 0x80000000. Digits that are not hex throw NumberFormatException.
            long value = Long.parseLong(hex, 16);
            // Six digits get an opaque alpha added, so "#ff0000" gives 0xFFFF0000, while eight
            // digits are used as they are.
            return (int) (hex.length() == 6 ? 0xFF000000L | value : value);
        }
        class_124 color = class_124.method_533(key);
        // A name matched by method_533 counts only when method_543 is true and method_532 has a
        // value, and that value is then made opaque.
        if (color != null && color.method_543() && color.method_532() != null) {
            return 0xFF000000 | color.method_532();
        }
        throw new IllegalArgumentException("Unknown background: " + raw);
    }
}
