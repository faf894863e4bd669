// Stand-in for Minecraft's EntityType (intermediary class_1299): the entity types (player, displays and the mobs a
// user would try) with their dimensions, and building an entity from a saved-entity tag. Each type lists the
// synced fields ("traits") it reads from the tag; a value of the wrong kind or out of range is an
// IllegalArgumentException with a readable message.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Registers a fixed list of entity types in BY_ID when the class loads, each with its dimensions
 * and the tag keys it turns into tracked data. It builds an entity by looking up the tag's "id",
 * creating the entity by kind and passing each present key through Read. Types the game has but
 * this list lacks, such as "minecraft:cod", give empty from method_5898 and null from
 * method_17842.
 */
public final class class_1299<T extends class_1297> {
    static final Map<class_2960, class_1299<?>> BY_ID = new LinkedHashMap<>();

    private enum Kind { PLAYER, MOB, DISPLAY, TEXT_DISPLAY, OTHER }

    /** One synced field a type reads from a tag key. */
    private record Trait(String key, class_2940<?> data, Object defaultValue, BiFunction<Read, class_2520, Object> read) {
    }

    private static final List<Trait> BABY = List.of(
            new Trait("Age", new class_2940<>(16, class_2941.BOOLEAN), false, (r, e) -> r.intIn(e, Integer.MIN_VALUE, Integer.MAX_VALUE) < 0),
            new Trait("IsBaby", new class_2940<>(16, class_2941.BOOLEAN), false, Read::bool));
    private static final List<String> PROFESSIONS = ids("none armorer butcher cartographer cleric farmer fisherman "
            + "fletcher leatherworker librarian mason nitwit shepherd toolsmith weaponsmith");
    private static final List<String> VILLAGER_TYPES = ids("desert jungle plains savanna snow swamp taiga");

    public static final class_1299<class_1657> field_6097 = add("player", Kind.PLAYER, 0.6f, 1.8f, 1.62f);
    public static final class_1299<class_8113.class_8123> field_42457 = add("text_display", Kind.TEXT_DISPLAY, 0, 0, 0);
    public static final class_1299<class_1309> field_17943 = add("fox", Kind.MOB, 0.6f, 0.7f, 0.4f, BABY,
            List.of(new Trait("Type", new class_2940<>(17, class_2941.INTEGER), 0, (r, e) -> r.index(e, "fox type", ids("red snow")))),
            sitting(18));
    public static final class_1299<class_1309> field_6143 = add("mooshroom", Kind.MOB, 0.9f, 1.4f, 1.3f, BABY,
            List.of(new Trait("Type", new class_2940<>(17, class_2941.STRING), "red", (r, e) -> r.path(e, "mooshroom type", ids("red brown")))));
    public static final class_1299<class_1309> field_6140 = add("rabbit", Kind.MOB, 0.4f, 0.5f, 0.425f, BABY,
            List.of(new Trait("RabbitType", new class_2940<>(17, class_2941.INTEGER), 0, (r, e) -> {
                int type = r.intIn(e, 0, 99);
                if (type > 5 && type != 99) throw new IllegalArgumentException("Unknown rabbit type: " + type);
                return type;
            })));
    /**
     * Sizes above 64 throw here; the game clamps the phantom size to 0..64 instead.
     */
    public static final class_1299<class_1309> field_6078 = add("phantom", Kind.MOB, 0.9f, 0.5f, 0.175f,
            List.of(new Trait("size", new class_2940<>(16, class_2941.INTEGER), 0, (r, e) -> r.intIn(e, 0, 64))));

    static {
        add("item_display", Kind.DISPLAY, 0, 0, 0);
        add("block_display", Kind.DISPLAY, 0, 0, 0);
        add("interaction", Kind.OTHER, 0, 0, 0);
        add("armor_stand", Kind.MOB, 0.5f, 1.975f, 1.7775f);
        for (String id : List.of("zombie", "husk", "drowned")) add(id, Kind.MOB, 0.6f, 1.95f, 1.74f, BABY);
        add("zombie_villager", Kind.MOB, 0.6f, 1.95f, 1.74f, BABY, villager(20));
        add("skeleton", Kind.MOB, 0.6f, 1.99f, 1.74f);
        add("stray", Kind.MOB, 0.6f, 1.99f, 1.74f);
        add("wither_skeleton", Kind.MOB, 0.7f, 2.4f, 2.1f);
        add("creeper", Kind.MOB, 0.6f, 1.7f, 1.445f,
                List.of(new Trait("powered", new class_2940<>(17, class_2941.BOOLEAN), false, Read::bool)));
        add("spider", Kind.MOB, 1.4f, 0.9f, 0.65f);
        add("cave_spider", Kind.MOB, 0.7f, 0.5f, 0.45f);
        add("enderman", Kind.MOB, 0.6f, 2.9f, 2.55f);
        add("witch", Kind.MOB, 0.6f, 1.95f, 1.62f);
        for (String id : List.of("slime", "magma_cube")) {
            // A saved Size of 126 tracks as 127; values outside 0..126 throw here, where the game
            // clamps the size to 1..127.
            add(id, Kind.MOB, 0.52f, 0.52f, 0.325f, List.of(new Trait("Size", new class_2940<>(16, class_2941.INTEGER), 1,
                    (r, e) -> r.intIn(e, 0, 126) + 1)));
        }
        add("blaze", Kind.MOB, 0.6f, 1.8f, 1.53f);
        add("piglin", Kind.MOB, 0.6f, 1.95f, 1.79f, BABY);
        for (String id : List.of("pillager", "vindicator", "evoker")) add(id, Kind.MOB, 0.6f, 1.95f, 1.62f);
        add("iron_golem", Kind.MOB, 1.4f, 2.7f, 2.295f);
        add("snow_golem", Kind.MOB, 0.7f, 1.9f, 1.7f);
        add("villager", Kind.MOB, 0.6f, 1.95f, 1.62f, BABY, villager(18));
        add("wandering_trader", Kind.MOB, 0.6f, 1.95f, 1.62f, BABY);
        // A colour outside 0..15 throws here; the game falls back to white.
        add("sheep", Kind.MOB, 0.9f, 1.3f, 1.235f, BABY,
                List.of(new Trait("Color", new class_2940<>(17, class_2941.BYTE), (byte) 0, (r, e) -> (byte) r.intIn(e, 0, 15))));
        add("cow", Kind.MOB, 0.9f, 1.4f, 1.3f, BABY);
        add("pig", Kind.MOB, 0.9f, 0.9f, 0.765f, BABY);
        add("chicken", Kind.MOB, 0.4f, 0.7f, 0.644f, BABY);
        add("cat", Kind.MOB, 0.6f, 0.7f, 0.35f, BABY, sitting(17), variant(19, "cat variant",
                "tabby black red siamese british_shorthair calico persian ragdoll white jellie all_black"));
        add("wolf", Kind.MOB, 0.6f, 0.85f, 0.68f, BABY, sitting(17), variant(22, "wolf variant",
                "pale woods ashen black chestnut rusty spotted striped snowy"));
        add("parrot", Kind.MOB, 0.5f, 0.9f, 0.54f, BABY, sitting(17), intVariant(19, 4));
        add("horse", Kind.MOB, 1.3964844f, 1.6f, 1.52f, BABY,
                List.of(new Trait("Variant", new class_2940<>(18, class_2941.INTEGER), 0, (r, e) -> {
                    int v = r.intIn(e, 0, 0xFFFF);
                    if ((v & 0xFF) > 6 || v >> 8 > 4) throw new IllegalArgumentException("Unknown horse variant: " + v);
                    return v;
                })));
        add("donkey", Kind.MOB, 1.3964844f, 1.5f, 1.425f, BABY);
        add("llama", Kind.MOB, 0.9f, 1.87f, 1.7765f, BABY, intVariant(20, 3));
        add("axolotl", Kind.MOB, 0.75f, 0.42f, 0.2751f, BABY, intVariant(17, 4));
        add("frog", Kind.MOB, 0.5f, 0.5f, 0.425f, BABY, variant(17, "frog variant", "temperate warm cold"));
        add("goat", Kind.MOB, 0.9f, 1.3f, 1.105f, BABY);
        add("bee", Kind.MOB, 0.7f, 0.6f, 0.3f, BABY);
        add("panda", Kind.MOB, 1.3f, 1.25f, 1.0625f, BABY);
        add("polar_bear", Kind.MOB, 1.4f, 1.4f, 1.19f, BABY);
        add("turtle", Kind.MOB, 1.2f, 0.4f, 0.34f, BABY);
        add("camel", Kind.MOB, 1.7f, 2.375f, 2.275f, BABY);
        add("allay", Kind.MOB, 0.35f, 0.6f, 0.36f);
        add("warden", Kind.MOB, 0.9f, 2.9f, 2.465f);
    }

    private final class_2960 id;
    private final Kind kind;
    private final class_4048 dimensions;
    private final List<Trait> traits = new ArrayList<>();

    private class_1299(class_2960 id, Kind kind, class_4048 dimensions) {
        this.id = id;
        this.kind = kind;
        this.dimensions = dimensions;
    }

    @SafeVarargs
    private static <T extends class_1297> class_1299<T> add(String path, Kind kind, float width, float height, float eye,
                                                            List<Trait>... traits) {
        class_1299<T> type = new class_1299<>(class_2960.of(path), kind, new class_4048(width, height, eye));
        Arrays.stream(traits).forEach(type.traits::addAll);
        BY_ID.put(type.id, type);
        return type;
    }

    private static List<String> ids(String paths) {
        return Arrays.stream(paths.split(" ")).map(p -> "minecraft:" + p).toList();
    }

    private static List<Trait> sitting(int index) {
        return List.of(new Trait("Sitting", new class_2940<>(index, class_2941.BYTE), (byte) 0, (r, e) -> (byte) (r.bool(e) ? 1 : 0)));
    }

    private static List<Trait> intVariant(int index, int max) {
        return List.of(new Trait("Variant", new class_2940<>(index, class_2941.INTEGER), 0, (r, e) -> r.intIn(e, 0, max)));
    }

    private static List<Trait> variant(int index, String what, String paths) {
        List<String> ids = ids(paths);
        return List.of(new Trait("variant", new class_2940<>(index, class_2941.STRING), ids.get(0), (r, e) -> r.id(e, what, ids)));
    }

    private static List<Trait> villager(int index) {
        class_2487 plain = new class_2487();
        plain.method_10582("type", "minecraft:plains");
        plain.method_10582("profession", "minecraft:none");
        plain.method_10569("level", 1);
        return List.of(new Trait("VillagerData", new class_2940<>(index, class_2941.VILLAGER_DATA), plain, (r, e) -> {
            if (!(e instanceof class_2487 given)) throw new IllegalArgumentException("VillagerData must be a compound");
            class_2487 data = new class_2487();
            data.method_10582("type", given.method_10545("type") ? r.id(given.method_10580("type"), "villager type", VILLAGER_TYPES) : "minecraft:plains");
            data.method_10582("profession", given.method_10545("profession")
                    ? r.id(given.method_10580("profession"), "villager profession", PROFESSIONS) : "minecraft:none");
            data.method_10569("level", given.method_10545("level") ? r.intIn(given.method_10580("level"), 1, 5) : 1);
            return data;
        }));
    }

    /** Villager professions and types, by id, for the registries. */
    static List<String> villagerIds(boolean professions) {
        return professions ? PROFESSIONS : VILLAGER_TYPES;
    }

    /** The type with this id ("zombie" or "minecraft:zombie"); empty for an unknown or malformed id. */
    public static Optional<class_1299<?>> method_5898(String id) {
        class_2960 key = class_2960.tryParse(id);
        return Optional.ofNullable(key == null ? null : BY_ID.get(key));
    }

    public class_4048 method_18386() {
        return dimensions;
    }

    /** Whether the type is a living entity with default attributes (players and mobs; not displays). */
    boolean hasDefaultAttributes() {
        return kind == Kind.PLAYER || kind == Kind.MOB;
    }

    /** Builds an entity from a saved-entity tag; null for a missing or unknown "id" and for players. */
    public static class_1297 method_17842(class_2487 nbt, class_1937 world, Function<class_1297, class_1297> proc) {
        // Only the keys read by readTag and the traits reach the entity: position, rotation, UUID
        // and passengers in the tag are not loaded in this stub, unlike the game's loader.
        class_2960 key = nbt.method_10580("id") instanceof class_2519 s ? class_2960.tryParse(s.value()) : null;
        class_1299<?> type = key == null ? null : BY_ID.get(key);
        class_1297 entity = type == null ? null : type.create(world);
        if (entity == null) {
            return null;
        }
        entity.readTag(nbt);
        return proc.apply(entity);
    }

    public static class_1297 method_17842(class_2487 nbt, class_1937 world, class_3730 reason,
                                          Function<class_1297, class_1297> proc) {
        // The spawn reason is ignored in this stub; the game hands it on when it creates the
        // entity.
        return method_17842(nbt, world, proc);
    }

    public static class_1297 method_71371(class_2487 nbt, class_1937 world, class_3730 reason,
                                          Function<class_1297, class_1297> proc) {
        return method_17842(nbt, world, proc);
    }

    private class_1297 create(class_1937 world) {
        return switch (kind) {
            case PLAYER -> null;
            case MOB -> new class_1309(this, world) {
            };
            case DISPLAY -> new class_8113(this, world) {
            };
            case TEXT_DISPLAY -> new class_8113.class_8123(this, world);
            case OTHER -> new class_1297(this, world) {
            };
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void defineTraits(class_2945 tracker) {
        traits.forEach(t -> tracker.add((class_2940) t.data, t.defaultValue));
    }

    void readTraits(Read r) {
        traits.forEach(t -> r.apply(t.key, t.data, e -> t.read.apply(r, e)));
    }

    @Override
    public String toString() {
        return id.toString();
    }

    /** Reads the values of one tag into a data tracker, checking each value's kind and range. */
    static final class Read {
        private final class_2487 tag;
        private final class_2945 tracker;
        private String key;

        Read(class_2487 tag, class_2945 tracker) {
            this.tag = tag;
            this.tracker = tracker;
        }

        /** When the tag has the key, stores read(value) in the tracked field. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        void apply(String key, class_2940<?> data, Function<class_2520, ?> read) {
            class_2520 value = tag.method_10580(key);
            if (value != null) {
                this.key = key;
                tracker.set((class_2940) data, read.apply(value));
            }
        }

        int intIn(class_2520 e, int min, int max) {
            if (!(e instanceof class_2514 n) || n.value() instanceof Float || n.value() instanceof Double) {
                throw new IllegalArgumentException(key + " must be a whole number, got " + e);
            }
            long v = n.value().longValue();
            if (v < min || v > max) {
                throw new IllegalArgumentException(key + " must be between " + min + " and " + max + ", got " + v);
            }
            return (int) v;
        }

        boolean bool(class_2520 e) {
            if (!(e instanceof class_2514 n) || n.value() instanceof Float || n.value() instanceof Double) {
                throw new IllegalArgumentException(key + " must be true or false, got " + e);
            }
            return n.value().longValue() != 0;
        }

        String string(class_2520 e) {
            if (!(e instanceof class_2519 s)) {
                throw new IllegalArgumentException(key + " must be a string, got " + e);
            }
            return s.value();
        }

        /** A namespaced id that must be one of the given ones ("farmer" reads as "minecraft:farmer"). */
        String id(class_2520 e, String what, List<String> allowed) {
            class_2960 id = class_2960.tryParse(string(e));
            if (id == null || !allowed.contains(id.toString())) {
                throw new IllegalArgumentException("Unknown " + what + ": " + string(e));
            }
            return id.toString();
        }

        String path(class_2520 e, String what, List<String> allowed) {
            return class_2960.of(id(e, what, allowed)).getPath();
        }

        int index(class_2520 e, String what, List<String> allowed) {
            return allowed.indexOf(id(e, what, allowed));
        }
    }
}
