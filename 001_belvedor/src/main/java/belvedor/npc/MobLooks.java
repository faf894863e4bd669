package belvedor.npc;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1767;
import net.minecraft.class_2487;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import belvedor.Compat;
import belvedor.mixin.EntityAccessor;

/**
 * Builds the entity-data items for a mob NPC from its entity-tag SNBT and its attribute shortcuts.
 *
 * <p>Rather than hand-setting every entity field, the tag is used to build a real instance of the
 * mob and its synced data is read straight back out.
 *
 * <p>Attributes then layer on top of that tag, giving a friendly way of doing the common things:
 * {@code baby}, {@code profession}, {@code color}, {@code size}, {@code variant}, {@code powered},
 * {@code sitting}.
 */
public final class MobLooks {

    /** Attribute names that change a mob's looks. */
    public static final List<String> ATTRIBUTES = List.of(
            "baby", "profession", "villager_type", "variant", "color", "size", "powered", "sitting");

    /** Attributes whose value is a simple true/false. */
    public static final List<String> BOOLEAN_ATTRIBUTES = List.of("baby", "powered", "sitting");

    /** Common values suggested for the {@code variant} attribute. */
    public static final List<String> VARIANT_SUGGESTIONS = List.of(
            "tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian", "ragdoll", "white",
            "jellie", "all_black", "pale", "woods", "ashen", "chestnut", "rusty", "spotted", "striped", "snowy",
            "temperate", "warm", "cold", "snow", "brown");

    private MobLooks() {
    }

    /** The synced data to send for a mob, or why that couldn't be done. */
    public record Result(List<class_2945.class_7834<?>> data, String error) {
    }

    /**
     * Returns no data and no error for a player type, a null level, or an NPC with no NBT and no
     * looks attribute. On failure it returns no data and the error text. On success the data
     * leaves out the shared flags and pose entries, which Npc.entityData adds itself.
     */
    public static Result build(NpcData d, class_1299<?> type, class_3218 level) {
        if (type == class_1299.field_6097 || level == null) {
            return new Result(List.of(), null);
        }

        // Only non-blank NBT or a key from ATTRIBUTES triggers a build. Keys such as "pose" or
        // "on_fire" alone don't.
        boolean anything = (d.nbt != null && !d.nbt.isBlank());
        for (String attr : ATTRIBUTES) {
            anything |= d.attributes.containsKey(attr);
        }
        if (!anything) {
            return new Result(List.of(), null);
        }

        class_2487 tag;
        try {
            tag = tag(d, type);
        } catch (CommandSyntaxException e) {
            return new Result(List.of(), "Invalid NBT: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // This also catches NumberFormatException, for example from an all-digit variant too
            // large for an int.
            return new Result(List.of(), e.getMessage());
        }

        class_1297 entity;
        try {
            entity = Compat.loadEntity(tag, level);
        } catch (RuntimeException e) {
            return new Result(List.of(), "Minecraft rejected the NBT: " + e.getMessage());
        }
        if (entity == null) {
            return new Result(List.of(), "Minecraft could not create a " + key(type) + " from that NBT");
        }

        // Everything but the base flags/pose is a visual a viewer needs.
        List<class_2945.class_7834<?>> values = entity.method_5841().method_46357();
        List<class_2945.class_7834<?>> out = new ArrayList<>();
        if (values != null) {
            // The ids of the flags and pose entries. They're filtered out so the NPC's own flags
            // and pose aren't overridden by the mob's.
            int flags = EntityAccessor.npcs$sharedFlags().comp_2327();
            int pose = EntityAccessor.npcs$pose().comp_2327();
            for (class_2945.class_7834<?> v : values) {
                if (v.comp_1115() != flags && v.comp_1115() != pose) out.add(v);
            }
        }
        return new Result(List.copyOf(out), null);
    }

    /** The tag this NPC's NBT and attributes describe, ready to build from. */
    static class_2487 tag(NpcData d, class_1299<?> type) throws CommandSyntaxException {
        // Null or blank NBT starts from an empty tag. Malformed SNBT throws
        // CommandSyntaxException, which build reports as "Invalid NBT".
        class_2487 tag = (d.nbt == null || d.nbt.isBlank()) ? new class_2487() : Compat.parseSnbt(d.nbt);

        Map<String, String> a = d.attributes;

        // Only a case-insensitive "true" adds anything. "false" leaves any Age or IsBaby already
        // in the NBT as it was.
        if (Boolean.parseBoolean(a.get("baby"))) {
            tag.method_10569("Age", -24000);
            tag.method_10556("IsBaby", true);
        }

        if (a.containsKey("profession") || a.containsKey("villager_type")) {
            // An existing VillagerData compound from the NBT is kept and only filled in. A
            // non-compound value there is replaced.
            class_2487 villager = tag.method_10580("VillagerData") instanceof class_2487 t ? t : new class_2487();
            if (a.containsKey("profession")) villager.method_10582("profession", ns(a.get("profession")));
            if (a.containsKey("villager_type")) villager.method_10582("type", ns(a.get("villager_type")));
            if (!villager.method_10545("profession")) villager.method_10582("profession", "minecraft:none");
            if (!villager.method_10545("type")) villager.method_10582("type", "minecraft:plains");
            if (!villager.method_10545("level")) villager.method_10569("level", 1);
            tag.method_10566("VillagerData", villager);
        }

        if (a.containsKey("variant")) {
            // Rabbits (field_6140) need a number and throw otherwise. Other types take an
            // all-digit value as an int Variant and anything else as a namespaced id.
            String v = a.get("variant").toLowerCase(Locale.ROOT);
            if (type == class_1299.field_17943 || type == class_1299.field_6143) {
                tag.method_10582("Type", v);
            } else if (type == class_1299.field_6140) {
                tag.method_10569("RabbitType", parseInt(v, "variant"));
            } else if (v.chars().allMatch(Character::isDigit)) {
                tag.method_10569("Variant", Integer.parseInt(v));
            } else {
                tag.method_10582("variant", ns(v));
            }
        }

        if (a.containsKey("color")) {
            // The lookup is lower-cased first, so "RED" works here even though validate would
            // reject it.
            var c = class_1767.method_7793(a.get("color").toLowerCase(Locale.ROOT), null);
            if (c == null) throw new IllegalArgumentException("Unknown colour: " + a.get("color"));
            tag.method_10567("Color", (byte) c.method_7789());
        }

        if (a.containsKey("size")) {
            // Types other than field_6078 store one less, floored at 0: size 1 gives 0, size 3
            // gives 2, and 0 or a negative value gives 0.
            int size = parseInt(a.get("size"), "size");
            if (type == class_1299.field_6078) {
                tag.method_10569("size", size);
            } else {
                tag.method_10569("Size", Math.max(0, size - 1));
            }
        }

        // Written whenever the key is present, so any value but "true" stores false.
        if (a.containsKey("powered")) tag.method_10556("powered", Boolean.parseBoolean(a.get("powered")));
        if (a.containsKey("sitting")) tag.method_10556("Sitting", Boolean.parseBoolean(a.get("sitting")));

        // Always pin the exact mob we were asked for, so nothing in the tag can change what spawns.
        tag.method_10582("id", key(type));
        return tag;
    }

    /** Checks one attribute value, returning the problem with it or null when it's fine. */
    public static String validate(String attribute, String value) {
        // Booleans must be exactly lowercase "true" or "false", stricter than tag(), which accepts
        // any case.
        if (BOOLEAN_ATTRIBUTES.contains(attribute)) {
            return (value.equals("true") || value.equals("false")) ? null : "Value must be true or false";
        }
        return switch (attribute) {
            case "color" -> class_1767.method_7793(value, null) == null ? "Unknown colour: " + value : null;
            case "size" -> {
                try {
                    int n = Integer.parseInt(value);
                    // 1 to 64 inclusive. The value isn't trimmed here, so " 5" is rejected even
                    // though tag() would accept it.
                    yield n >= 1 && n <= 64 ? null : "Size must be between 1 and 64";
                } catch (NumberFormatException e) {
                    yield "Size must be a number";
                }
            }
            // The value must not be null. Other attributes only need to be non-blank.
            default -> value.isBlank() ? "Value can't be empty" : null;
        };
    }

    private static int parseInt(String value, String what) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The " + what + " must be a number for this mob");
        }
    }

    private static String ns(String id) {
        id = id.toLowerCase(Locale.ROOT);
        // For example, "Farmer" becomes "minecraft:farmer", while "mod:x" is only lower-cased.
        return id.contains(":") ? id : "minecraft:" + id;
    }

    private static String key(class_1299<?> type) {
        return class_7923.field_41177.method_10221(type).toString();
    }
}
