/*
 * Keeps one NPC's settings and sends the packets that show it to players, so the server never
 * holds a real entity for it. reload, which the constructor calls, turns the stored data into a
 * mob type, team settings, looks and equipment. spawn then reads that state to build one viewer's
 * packets, including a text display entity that rides the NPC as its name tag. The per-viewer sets
 * record what each player has received, so despawn, forgetCompletely and destroy can undo just
 * that. tickViewer turns the NPC toward nearby viewers, and interact applies a debounce and
 * cooldown before starting actions.
 */
package belvedor.npc;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2604;
import net.minecraft.class_268;
import net.minecraft.class_2684;
import net.minecraft.class_269;
import net.minecraft.class_270;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_2726;
import net.minecraft.class_2739;
import net.minecraft.class_2744;
import net.minecraft.class_2752;
import net.minecraft.class_2781;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_5135;
import net.minecraft.class_5900;
import net.minecraft.class_6903;
import net.minecraft.class_7828;
import net.minecraft.server.MinecraftServer;

import belvedor.Compat;
import belvedor.BelveDorMod;
import belvedor.action.ActionRunner;
import belvedor.action.ActionTrigger;
import belvedor.action.NpcAction;
import belvedor.mixin.AvatarAccessor;
import belvedor.mixin.DisplayAccessor;
import belvedor.mixin.EntityAccessor;
import belvedor.mixin.PlayerInfoPacketAccessor;
import belvedor.mixin.TextDisplayAccessor;
import belvedor.text.Text;

import org.joml.Vector3f;

/**
 * An NPC built straight from packets: a player or any mob type, with its skin, pose, equipment and
 * name shown to each viewer.
 */
public class Npc implements Tracked {
    @Override
    public String world() {
        return data.world;
    }

    /**
     * Returns the live set rather than a copy, so a caller's changes alter who this NPC believes
     * can see it.
     */
    @Override
    public Set<UUID> viewers() {
        return viewers;
    }

    /**
     * Only serves as the owner needed to construct each NPC's team; that team reaches clients
     * solely through the packets built in spawn and destroy.
     */
    private static final class_269 DUMMY_SCOREBOARD = new class_269();

    private final NpcData data;
    /**
     * Drawn from the game's own entity counter so the ids can't clash with real entities; the body
     * and its name display take two consecutive values.
     */
    private final int entityId = EntityAccessor.npcs$entityCounter().incrementAndGet();
    private final int nameEntityId = EntityAccessor.npcs$entityCounter().incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final UUID nameUuid = UUID.randomUUID();
    /**
     * Built from the first ten characters of the id with dashes removed, e.g. "1a2b3c4d-5e6f-…"
     * gives "npc1a2b3c4d5e".
     */
    private final String profileName;

    /**
     * Lists both the profile name and the uuid as members so its collision rule and glow colour
     * reach the NPC whether it is a player or a mob.
     */
    private final class_268 team;

    /**
     * Stays the player type until reload resolves data.type.
     */
    private class_1299<?> type = class_1299.field_6097;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    final Set<UUID> viewers = new HashSet<>();
    /**
     * The team packet's flag is true only when this set first gains a viewer, so later spawns for
     * that viewer send an update instead; destroy sends the removal to everyone in here.
     */
    private final Set<UUID> teamSentTo = new HashSet<>();
    /**
     * Viewers who got a player-info entry, so despawn only sends the info removal where one was
     * added.
     */
    private final Set<UUID> infoSentTo = new HashSet<>();
    /** Viewers who are currently being turned to face them; everyone else gets the NPC's own facing back. */
    private final Set<UUID> lookingAt = new HashSet<>();

    /** When each viewer last stirred this NPC up, for the click debounce and the cooldown. */
    private final Map<UUID, Long> lastInteraction = new HashMap<>();

    /**
     * Synced values from MobLooks, already stripped of the shared flags and pose that entityData
     * adds itself.
     */
    private List<class_2945.class_7834<?>> looks = List.of();
    private String looksError;

    public Npc(NpcData data) {
        this.data = data;

        // data.id must have at least ten characters once dashes are removed, or substring throws
        // and the NPC can't be built.
        String shortId = data.id.replace("-", "").substring(0, 10);
        this.profileName = "npc" + shortId;

        this.team = new class_268(DUMMY_SCOREBOARD, "fnpc" + shortId);
        team.method_1204().add(profileName);
        team.method_1204().add(uuid.toString());
        team.method_1149(class_270.class_272.field_1443);

        reload();
    }

    public NpcData data() {
        return data;
    }

    public int entityId() {
        return entityId;
    }

    public class_1299<?> type() {
        return type;
    }

    public boolean isPlayer() {
        return type == class_1299.field_6097;
    }

    public Map<class_1304, class_1799> equipment() {
        return equipment;
    }

    /** Why this mob's looks couldn't be applied, or null when they could. */
    public String looksError() {
        return looksError;
    }

    public void reload() {
        // A type name that doesn't resolve falls back to the player type.
        this.type = class_1299.method_5898(data.type).orElse(class_1299.field_6097);

        team.method_1145(data.collidable ? class_270.class_271.field_1437 : class_270.class_271.field_1435);
        // Only real colours work as a glow colour; anything else falls back to white.
        class_124 color = class_124.method_533(data.glowingColor);
        team.method_1141(color != null && color.method_543() ? color : class_124.field_1068);

        // Equipment is refilled only while a server exists; without one it stays empty and the
        // looks keep their previous value.
        equipment.clear();
        MinecraftServer server = BelveDorMod.server();
        if (server != null) {
            class_3218 level = BelveDorMod.level(data.world);

            // When the NPC's own world isn't loaded, the server's main level is used to build its
            // looks instead.
            MobLooks.Result result = MobLooks.build(data, type, level != null ? level : server.method_30002());
            looks = result.data();
            looksError = result.error();
            if (looksError != null) {
                BelveDorMod.LOGGER.warn("Looks of npc {}: {}", data.name, looksError);
            }

            // Registry-aware ops let item data that refers to registries decode from JSON.
            class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, server.method_30611());
            data.equipment.forEach((slotName, json) -> {
                class_1304 slot = slot(slotName);
                if (slot == null) return;
                // Parse errors are logged and any partial stack is kept; entries with unknown slot
                // names are skipped.
                class_1799 stack = class_1799.field_24671.parse(ops, json)
                        .resultOrPartial(err -> BelveDorMod.LOGGER.warn(
                                "Bad item in {} for npc {}: {}", slotName, data.name, err))
                        .orElse(null);
                if (stack != null) equipment.put(slot, stack);
            });
        }
    }

    /**
     * Only changes stored state and sends no packets, so viewers see the new item after a respawn
     * such as refresh. Stored JSON is written only when encoding succeeds, while a copy of the
     * stack goes into the live map either way.
     */
    public void setEquipment(class_1304 slot, class_1799 stack) {
        String key = slot.method_5923();
        // A null or empty stack clears the slot in both the saved data and the live map.
        if (stack == null || stack.method_7960()) {
            data.equipment.remove(key);
            equipment.remove(slot);
            return;
        }

        class_6903<JsonElement> ops =
                class_6903.method_46632(JsonOps.INSTANCE, BelveDorMod.server().method_30611());
        class_1799.field_24671.encodeStart(ops, stack).result().ifPresent(json -> data.equipment.put(key, json));
        equipment.put(slot, stack.method_7972());
    }

    /**
     * Accepts common aliases before matching slot names, e.g. "Helmet" becomes "helmet" then
     * "head"; anything unmatched gives null.
     */
    public static class_1304 slot(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.equals("hand") || n.equals("main_hand")) n = "mainhand";
        if (n.equals("off_hand")) n = "offhand";
        if (n.equals("boots")) n = "feet";
        if (n.equals("leggings")) n = "legs";
        if (n.equals("chestplate")) n = "chest";
        if (n.equals("helmet")) n = "head";
        for (class_1304 s : class_1304.values()) {
            if (s.method_5923().equals(n)) return s;
        }
        return null;
    }

    /** The display name as typed (or the NPC's name when none was set), colour codes included. */
    public String displayNameRaw() {
        return data.displayName == null ? data.name : data.displayName;
    }

    private boolean hasDisplayName() {
        String raw = displayNameRaw();
        // Typing "<empty>" in any case hides the name as if it were blank.
        return !raw.isBlank() && !raw.equalsIgnoreCase("<empty>");
    }

    /** Whether equipment and attributes apply: players and any type with default attributes. */
    private boolean isLiving() {
        return isPlayer() || class_5135.method_26875(type);
    }

    @Override
    public double visibilityDistance() {
        // A distance of zero or less means the configured default applies.
        return data.visibilityDistance > 0 ? data.visibilityDistance : BelveDorMod.config().visibilityDistance;
    }

    /** How close a player has to be to get looked at. */
    public double turnDistance() {
        return data.turnToPlayerDistance > 0
                ? data.turnToPlayerDistance : BelveDorMod.config().turnToPlayerDistance;
    }

    @Override
    public class_243 position() {
        return new class_243(data.x, data.y, data.z);
    }

    /** Shows the NPC to one viewer. */
    @Override
    public void spawn(class_3222 viewer) {
        viewers.add(viewer.method_5667());

        List<class_2596<?>> packets = new ArrayList<>();
        // The team goes first so its collision and glow settings are known before the entity
        // arrives.
        packets.add(class_5900.method_34172(team, teamSentTo.add(viewer.method_5667())));

        if (isPlayer()) {
            String texture = null;
            String signature = null;
            // A mirrored skin wins over any stored skin; if the viewer has no textures the NPC
            // gets none.
            if (data.mirrorSkin) {
                // The viewer's own skin.
                Property own = Compat.textures(viewer);
                if (own != null) {
                    texture = own.value();
                    signature = own.signature();
                }
            } else if (data.skin != null) {
                texture = data.skin.value;
                signature = data.skin.signature;
            }

            GameProfile profile = Compat.createProfile(uuid, profileName, texture, signature);

            class_2561 tabName = data.showInTab && hasDisplayName()
                    ? Text.parse(displayNameRaw()) : null;

            // The packet is built with no entries, then the single entry is set through the
            // accessor.
            class_2703 info = new class_2703(Compat.infoActions(), List.of());
            ((PlayerInfoPacketAccessor) info).npcs$setEntries(
                    List.of(Compat.infoEntry(uuid, profile, data.showInTab, tabName)));
            packets.add(info);
            infoSentTo.add(viewer.method_5667());
        }

        // Adds the entity at its stored spot with zero velocity, using the stored yaw for both
        // body and head.
        packets.add(new class_2604(
                entityId, uuid, data.x, data.y, data.z, data.pitch, data.yaw,
                type, 0, class_243.field_1353, data.yaw));
        packets.add(new class_2739(entityId, entityData()));
        packets.add(headRotation(data.yaw));

        // Equipment and the scale attribute only go to types that have attributes.
        if (isLiving()) {
            if (!equipment.isEmpty()) {
                List<Pair<class_1304, class_1799>> list = new ArrayList<>();
                // Each stack is copied so later edits to the live map don't touch what the packet
                // carries.
                equipment.forEach((slot, stack) -> list.add(Pair.of(slot, stack.method_7972())));
                packets.add(new class_2744(entityId, list));
            }
            if (data.scale != 1.0f) {
                // The attribute instance exists only to carry the scale value into the packet; its
                // change callback does nothing.
                class_1324 scale = new class_1324(class_5134.field_47760, a -> {
                });
                scale.method_6192(data.scale);
                packets.add(new class_2781(entityId, List.of(scale)));
            }
        }

        // The name is a separate text display entity mounted on the NPC, so it moves with it; the
        // translation raises the text 0.25 above the mount point.
        if (hasDisplayName()) {
            packets.add(new class_2604(
                    nameEntityId, nameUuid, data.x, data.y, data.z, 0, 0,
                    class_1299.field_42457, 0, class_243.field_1353, 0.0));

            List<class_2945.class_7834<?>> text = new ArrayList<>();
            text.add(value(TextDisplayAccessor.npcs$text(), Text.parse(displayNameRaw())));
            // Centre billboard.
            text.add(value(DisplayAccessor.npcs$billboard(), (byte) 3));
            text.add(value(DisplayAccessor.npcs$translation(), new Vector3f(0, 0.25f, 0)));
            packets.add(new class_2739(nameEntityId, text));

            packets.add(passengers(entityId, nameEntityId));
        }

        // Packets go out in list order, which keeps the team and player info ahead of the spawn
        // that relies on them.
        packets.forEach(viewer.field_13987::method_14364);
    }

    /** Hides the NPC from one viewer and forgets them as a viewer. The team stays sent. */
    @Override
    public void despawn(class_3222 viewer) {
        viewers.remove(viewer.method_5667());
        this.lookingAt.remove(viewer.method_5667());
        // Removes both ids in one packet, even when no name entity was spawned.
        viewer.field_13987.method_14364(new class_2716(entityId, nameEntityId));
        if (infoSentTo.remove(viewer.method_5667())) {
            viewer.field_13987.method_14364(new class_7828(List.of(uuid)));
        }
    }

    /** Forgets a viewer without sending any packets, for when they've already gone. */
    @Override
    public void forgetViewer(UUID viewer) {
        viewers.remove(viewer);
        lookingAt.remove(viewer);
    }

    /** Forgets everything about a viewer who's gone. */
    @Override
    public void forgetCompletely(UUID viewer) {
        // Also dropping the team, info and click records means the next spawn sends the full team
        // again and clicks start with no cooldown.
        forgetViewer(viewer);
        teamSentTo.remove(viewer);
        infoSentTo.remove(viewer);
        lastInteraction.remove(viewer);
    }

    public void refresh() {
        MinecraftServer server = BelveDorMod.server();
        if (server == null) return;
        // Iterates over a copy because despawn and spawn change viewers; viewers no longer online
        // are simply dropped.
        for (UUID id : new ArrayList<>(viewers)) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p == null) {
                viewers.remove(id);
                continue;
            }
            despawn(p);
            spawn(p);
        }
    }

    /** Removes the NPC completely, the team too. */
    void destroy() {
        MinecraftServer server = BelveDorMod.server();
        if (server == null) return;
        for (UUID id : new ArrayList<>(viewers)) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) despawn(p);
        }
        // Offline players who once got the team are skipped here but still cleared, so they get no
        // removal later.
        for (UUID id : teamSentTo) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) p.field_13987.method_14364(class_5900.method_34170(team));
        }
        teamSentTo.clear();
    }

    private List<class_2945.class_7834<?>> entityData() {
        List<class_2945.class_7834<?>> list = new ArrayList<>();
        // Looks come first and carry no flags or pose, so the values added below never duplicate
        // one of them.
        list.addAll(looks);

        class_4050 pose = pose();
        byte flags = 0;
        // Bits combine, e.g. on_fire true with glowing gives 0x01 | 0x40 = 0x41.
        if (bool("on_fire")) flags |= 0x01;
        if (pose == class_4050.field_18081) flags |= 0x02;
        // The mob's own flags were left out of its looks, so the NPC decides these.
        if (bool("invisible")) flags |= 0x20;
        if (data.glowing) flags |= 0x40;
        list.add(value(EntityAccessor.npcs$sharedFlags(), flags));
        list.add(value(EntityAccessor.npcs$pose(), pose));

        if (isPlayer()) {
            // Sets the low seven bits of the skin-layer byte.
            list.add(value(AvatarAccessor.npcs$skinLayers(), (byte) 0x7F));
        }
        return list;
    }

    private class_4050 pose() {
        String raw = data.attributes.get("pose");
        if (raw == null) return class_4050.field_18076;
        // The attribute is upper-cased and matched against the enum's constant names; anything
        // that doesn't match falls back to field_18076.
        try {
            return class_4050.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return class_4050.field_18076;
        }
    }

    private boolean bool(String attribute) {
        // A missing attribute counts as false.
        return Boolean.parseBoolean(data.attributes.get(attribute));
    }

    @SuppressWarnings("unchecked")
    private static <T> class_2945.class_7834<T> value(class_2940<?> accessor, Object value) {
        return class_2945.class_7834.method_46360((class_2940<T>) accessor, (T) value);
    }

    private class_2726 headRotation(float yaw) {
        // Builds the packet by writing its raw fields into a buffer and decoding them through the
        // packet's codec; the finally block releases the buffer whether or not decoding succeeds.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(entityId);
        buf.method_52997(angle(yaw));
        try {
            return class_2726.field_47963.decode(buf);
        } finally {
            buf.release();
        }
    }

    private static class_2752 passengers(int vehicle, int passenger) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(vehicle);
        buf.method_10806(new int[]{passenger});
        try {
            return class_2752.field_47986.decode(buf);
        } finally {
            buf.release();
        }
    }

    /** Angles go over the wire as 1/256ths of a turn, not degrees. */
    private static byte angle(float degrees) {
        // Rounds down after scaling, e.g. 90 degrees gives 64, and 180 gives 128, which wraps to
        // -128 as a byte.
        return (byte) class_3532.method_15375(degrees * 256.0f / 360.0f);
    }

    private void sendRotation(class_3222 viewer, float yaw, float pitch) {
        // A rotation-only move packet flagged as on the ground, followed by a matching head turn
        // so head and body agree.
        viewer.field_13987.method_14364(new class_2684.class_2687(entityId, angle(yaw), angle(pitch), true));
        viewer.field_13987.method_14364(headRotation(yaw));
    }

    /**
     * Turns to face this viewer while they're within the turn distance, and turns back to the
     * NPC's own facing once they leave it. Rotations are sent to this viewer only.
     */
    @Override
    public void tickViewer(class_3222 viewer, int tick) {
        if (!data.turnToPlayer) {
            // With turning switched off, a viewer still being looked at gets the NPC's own facing
            // back once.
            if (lookingAt.remove(viewer.method_5667())) sendRotation(viewer, data.yaw, data.pitch);
            return;
        }

        // Aim from the mob's (scaled) eye height at this viewer's eyes.
        double eye = type.method_18386().comp_2187() * data.scale;
        double dx = viewer.method_23317() - data.x;
        double dy = viewer.method_23320() - (data.y + eye);
        double dz = viewer.method_23321() - data.z;

        double distSq = dx * dx + dy * dy + dz * dz;
        double max = turnDistance();

        // Compares squared distances so no square root is needed for the range check.
        if (distSq <= max * max) {
            // atan2 gives radians from the x axis; converting to degrees and subtracting 90 gives
            // the game's yaw, e.g. a viewer straight along +z (dx 0, dz 5) yields 90 - 90 = 0.
            float yaw = (float) (class_3532.method_15349(dz, dx) * 57.295776F) - 90;
            // Negated so a viewer above the eyes, with positive dy, gives a negative pitch.
            float pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * 57.295776F);
            lookingAt.add(viewer.method_5667());
            // Sent on every tick while in range, not only when the angle changes.
            sendRotation(viewer, yaw, pitch);
        } else if (lookingAt.remove(viewer.method_5667())) {
            sendRotation(viewer, data.yaw, data.pitch);
        }
    }

    /** Handles a click: applies the cooldown, then runs whatever the trigger calls for. */
    public void interact(class_3222 player, ActionTrigger trigger) {
        // Checked before any timestamp is read, so a blocked click never starts or resets the
        // cooldown.
        if (ActionRunner.isBlocked(this, player)) return;

        long now = System.currentTimeMillis();
        Long last = lastInteraction.get(player.method_5667());
        if (last != null) {
            // The debounce check runs first, so clicks inside it are dropped silently with no
            // cooldown message.
            long since = now - last;

            // Ignores repeat clicks that arrive too close together.
            if (since < BelveDorMod.config().clickDebounceMillis) return;

            // Still cooling down: tell them how long is left.
            long cooldown = (long) (data.interactionCooldown * 1000);
            if (since < cooldown) {
                // E.g. a 2.5 second cooldown is 2500 ms; clicking 1000 ms after the last accepted
                // click shows "1.5".
                String left = String.format(Locale.ROOT, "%.1f", (cooldown - since) / 1000.0);
                player.method_43496(Text.parse(
                        BelveDorMod.config().cooldownMessage.replace("{time}", left)));
                return;
            }
        }

        // Only accepted clicks are recorded, so rejected ones never extend the wait.
        lastInteraction.put(player.method_5667(), now);

        // Fires for every click, on top of whatever this trigger turns out to be.
        List<NpcAction> list = new ArrayList<>(data.actions(ActionTrigger.ANY_CLICK.id()));
        list.addAll(data.actions(trigger.id()));
        ActionRunner.start(this, player, list);
    }

    public void execute(class_3222 player, ActionTrigger trigger) {
        // Runs the trigger's actions directly, with no block check, cooldown or any-click actions.
        ActionRunner.start(this, player, data.actions(trigger.id()));
    }
}
