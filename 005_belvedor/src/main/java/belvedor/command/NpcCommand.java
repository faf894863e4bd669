/*
 * Builds the Brigadier command tree rooted at the literal "npc" and registers it with the
 * dispatcher. Almost every subcommand reads the "npc" argument through npc(c), changes that NPC's
 * NpcData, then calls reload and/or refresh and saves the whole NPC store, mostly through update.
 * Replies pass through msg and ok, which add PREFIX and parse tag markup with Text.parse, and
 * failures are CommandSyntaxExceptions built by error. Suggestion providers only offer
 * completions, so each executor checks its input again. Skin fetching runs asynchronously, and its
 * result is handed back to the server's executor before the NPC is touched.
 */
package belvedor.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1767;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2181;
import net.minecraft.class_2277;
import net.minecraft.class_2287;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4050;
import net.minecraft.class_7157;
import net.minecraft.class_7923;

import belvedor.Compat;
import belvedor.BelveDorMod;
import belvedor.Permissions;
import belvedor.action.ActionTrigger;
import belvedor.action.ActionType;
import belvedor.action.NpcAction;
import belvedor.npc.MobLooks;
import belvedor.npc.Npc;
import belvedor.npc.NpcData;
import belvedor.skin.SkinData;
import belvedor.skin.SkinFetcher;
import belvedor.text.Text;

/**
 * The /npc command tree.
 */
public final class NpcCommand {

    /**
     * Added in front of every message msg sends and of the skin-fetch error. The gradient and
     * dark_gray tags are turned into styled text by Text.parse.
     */
    private static final String PREFIX = "<gradient:#ff9c00:#ffd000>NPCs</gradient> <dark_gray>»</dark_gray> ";
    /**
     * Anchored pattern: 1 to 64 characters, all ASCII letters, digits, underscore or hyphen.
     * StringArgumentType.word() also lets through characters such as '.' and '+', so "bob.2"
     * parses as a word but is rejected by validNewName.
     */
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_\\-]{1,64}$");

    /**
     * Whitelist for "attribute set": the three attributes handled in this class, followed by those
     * MobLooks declares. The same order appears in suggestions and in the "Available:" error and
     * list texts.
     */
    private static final List<String> ATTRIBUTES = Stream.concat(
            Stream.of("pose", "invisible", "on_fire"), MobLooks.ATTRIBUTES.stream()).toList();

    /**
     * Not instantiable; everything here is static.
     */
    private NpcCommand() {}

    // Suggestion providers

    private static final SuggestionProvider<class_2168> NPCS = (c, b) ->
            class_2172.method_9264(BelveDorMod.npcs().all().stream().map(n -> n.data().name), b);

    /**
     * Walks every entry of the registry field_41177 and strips "minecraft:" from each id. Vanilla
     * types are offered bare while other namespaces keep their prefix, and normalizeType adds
     * "minecraft:" back when the command runs.
     */
    private static final SuggestionProvider<class_2168> TYPES = (c, b) -> {
        List<String> types = new ArrayList<>();
        for (class_1299<?> entityType : class_7923.field_41177) {
            // replace removes every occurrence of "minecraft:", not just a leading one.
            types.add(class_7923.field_41177.method_10221(entityType).toString().replace("minecraft:", ""));
        }
        return class_2172.method_9265(types, b);
    };

    /**
     * Offers each ActionTrigger's id, the same form trigger(c) resolves with ActionTrigger.byId.
     */
    private static final SuggestionProvider<class_2168> TRIGGERS = (c, b) ->
            class_2172.method_9264(Arrays.stream(ActionTrigger.values()).map(ActionTrigger::id), b);

    /**
     * Offers each ActionType's id, the same form applyAction resolves with ActionType.byId.
     */
    private static final SuggestionProvider<class_2168> ACTION_TYPES = (c, b) ->
            class_2172.method_9264(Arrays.stream(ActionType.values()).map(ActionType::id), b);

    /**
     * Offers the method_5923 name of every class_1304 value. setEquipment maps the typed text back
     * through Npc.slot.
     */
    private static final SuggestionProvider<class_2168> SLOTS = (c, b) ->
            class_2172.method_9264(Arrays.stream(class_1304.values()).map(class_1304::method_5923), b);

    /**
     * Starts with the two keywords the glowing executor checks first, then adds every class_124
     * whose method_543 is true. That is the same test the executor uses to accept a color, so
     * every suggested color is accepted. "false" is also accepted but not suggested.
     */
    private static final SuggestionProvider<class_2168> COLORS = (c, b) -> {
        List<String> colors = new ArrayList<>(List.of("disabled", "true"));
        for (class_124 format : class_124.values()) {
            if (format.method_543()) {
                colors.add(format.method_537());
            }
        }
        return class_2172.method_9265(colors, b);
    };

    private static final SuggestionProvider<class_2168> ATTRIBUTE_NAMES = (c, b) ->
            class_2172.method_9265(ATTRIBUTES, b);

    /**
     * Reads the already parsed "attribute" argument and switches on its raw text. Unlike the
     * executor it does not lowercase it, so typing "POSE" gets the default true/false suggestions.
     */
    private static final SuggestionProvider<class_2168> ATTRIBUTE_VALUES = (c, b) -> {
        String attribute = StringArgumentType.getString(c, "attribute");
        return switch (attribute) {
            // Pose names are suggested in lowercase; the executor uppercases the value again
            // before class_4050.valueOf.
            case "pose" -> class_2172.method_9264(
                    Arrays.stream(class_4050.values()).map(p -> p.name().toLowerCase(Locale.ROOT)), b);
            // Suggests the keys of the registry field_41195, with "minecraft:" stripped.
            case "profession" -> class_2172.method_9264(
                    class_7923.field_41195.method_10235().stream()
                            .map(k -> k.toString().replace("minecraft:", "")), b);
            // Suggests the keys of the registry field_41194, with "minecraft:" stripped.
            case "villager_type" -> class_2172.method_9264(
                    class_7923.field_41194.method_10235().stream()
                            .map(k -> k.toString().replace("minecraft:", "")), b);
            // Variant names come from MobLooks, which also validates them on set.
            case "variant" -> class_2172.method_9265(MobLooks.VARIANT_SUGGESTIONS, b);
            // Suggests the method_7792 name of each class_1767 value.
            case "color" -> class_2172.method_9264(
                    Arrays.stream(class_1767.values()).map(class_1767::method_7792), b);
            // Only fixed suggestions; whether a size is accepted is decided by MobLooks.validate.
            case "size" -> class_2172.method_9265(List.of("1", "2", "3", "4"), b);
            // Covers invisible, on_fire and any other attribute without its own case, including
            // misspelled names.
            default -> class_2172.method_9265(List.of("true", "false"), b);
        };
    };

    /**
     * Offers the two keywords skin() handles itself, followed by the method_5820 name of every
     * entry in the server's method_3760().method_14571() list. Any other text is passed to
     * SkinFetcher.
     */
    private static final SuggestionProvider<class_2168> SKINS = (c, b) -> {
        List<String> skins = new ArrayList<>(List.of("@none", "@mirror"));
        for (class_3222 player : c.getSource().method_9211().method_3760().method_14571()) {
            skins.add(player.method_5820());
        }
        return class_2172.method_9265(skins, b);
    };

    // Registration

    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 registries) {
        // The requirement on the root guards every child node, so no subcommand can be reached or
        // suggested unless Permissions.check passes for "npc.command". Running plain /npc prints
        // the help.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("npc")
                .requires(s -> Permissions.check(s, "npc.command", 2))
                .executes(c -> help(c.getSource()));

        // Same output as plain /npc.
        root.then(class_2170.method_9247("help").executes(c -> help(c.getSource())));

        // Reports the mod version and Minecraft version constants from BelveDorMod.
        root.then(class_2170.method_9247("version").executes(c ->
                ok(c, "NPCs Fabric <yellow>" + BelveDorMod.VERSION + "</yellow> on Minecraft <yellow>" + BelveDorMod.MINECRAFT + "</yellow>")));

        // Global

        root.then(class_2170.method_9247("save").requires(s -> Permissions.check(s, "npc.command.admin", 2)).executes(c -> {
            // Reaching this needs both the root's "npc.command" check and this node's
            // "npc.command.admin" check to pass.
            BelveDorMod.npcs().save();
            // The count is read after saving, so it is the number of NPCs held in the store.
            return ok(c, "Saved " + BelveDorMod.npcs().all().size() + " NPCs.");
        }));

        root.then(class_2170.method_9247("reload").requires(s -> Permissions.check(s, "npc.command.admin", 2)).executes(c -> {
            // The counts are read after BelveDorMod.reload(), so they describe the freshly loaded
            // NPCs and holograms.
            BelveDorMod.reload();
            return ok(c, "Reloaded config, " + BelveDorMod.npcs().all().size() + " NPCs and "
                    + BelveDorMod.holograms().all().size() + " holograms.");
        }));

        // Creating, removing, copying

        root.then(class_2170.method_9247("create")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(c -> create(c, "minecraft:player"))
                        .then(class_2170.method_9244("type", StringArgumentType.greedyString()).suggests(TYPES)
                                .executes(c -> create(c, StringArgumentType.getString(c, "type"))))));

        // Uses the same "npc" argument as every per-NPC subcommand; npc(c) fails before anything
        // is removed if the name is unknown.
        root.then(class_2170.method_9247("remove").then(npcArg().executes(c -> {
            Npc npc = npc(c);
            BelveDorMod.npcs().remove(npc);
            save();
            // The removed Npc is still held here, so its name can be reported after it leaves the
            // store.
            return ok(c, "Removed NPC <yellow>" + npc.data().name + "</yellow>.");
        })));

        root.then(class_2170.method_9247("copy")
                .then(npcArg().then(class_2170.method_9244("new_name", StringArgumentType.word()).executes(c -> {
                    // The new name is checked for format and uniqueness before anything is copied,
                    // so an invalid name leaves the store unchanged.
                    Npc source = npc(c);
                    String name = validNewName(StringArgumentType.getString(c, "new_name"));
                    // Serializing to JSON and reading it back gives a fresh NpcData with its own
                    // nested objects, so changing the copy's lists or maps later does not affect
                    // the source.
                    NpcData copy = BelveDorMod.GSON.fromJson(
                            BelveDorMod.GSON.toJson(source.data()), NpcData.class);
                    // A new random id keeps the copy distinct from the source, whose other fields
                    // it duplicates.
                    copy.id = UUID.randomUUID().toString();
                    copy.name = name;
                    // When the source has no display name, the copy gets the source's name as an
                    // explicit display name instead of null.
                    if (source.data().displayName == null) {
                        copy.displayName = source.data().name;
                    }
                    // The copy is added as data; the store builds the Npc from it, and the change
                    // is saved at once.
                    BelveDorMod.npcs().add(copy);
                    save();
                    return ok(c, "Copied <yellow>" + source.data().name + "</yellow> to <yellow>" + name + "</yellow>.");
                }))));

        root.then(class_2170.method_9247("rename")
                .then(npcArg().then(class_2170.method_9244("new_name", StringArgumentType.word()).executes(c -> {
                    Npc npc = npc(c);
                    // The old name is read before rename changes it, because the reply needs both
                    // names.
                    String old = npc.data().name;
                    String name = validNewName(StringArgumentType.getString(c, "new_name"));
                    // Renaming goes through the store rather than assigning data().name, so later
                    // get(name) lookups find the NPC under its new name.
                    BelveDorMod.npcs().rename(npc, name);
                    npc.refresh();
                    save();
                    return ok(c, "Renamed <yellow>" + old + "</yellow> to <yellow>" + name + "</yellow>.");
                }))));

        // Listing

        root.then(class_2170.method_9247("list")
                .executes(c -> list(c.getSource(), BelveDorMod.npcs().all().stream().toList(), "All NPCs"))
                .then(class_2170.method_9244("type", StringArgumentType.word()).suggests(TYPES).executes(c -> {
                    // Normalizing lets "zombie" match a stored "minecraft:zombie". The filter
                    // below compares the whole type string exactly.
                    String type = normalizeType(StringArgumentType.getString(c, "type"));
                    return list(c.getSource(),
                            BelveDorMod.npcs().all().stream().filter(n -> n.data().type.equals(type)).toList(),
                            "NPCs of type " + type);
                })));

        // Without an argument the radius is 20 blocks; an explicit radius must be at least 1.
        root.then(class_2170.method_9247("nearby").executes(c -> nearby(c, 20))
                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1)).executes(c ->
                        nearby(c, IntegerArgumentType.getInteger(c, "radius")))));

        // The whole report is built in info().
        root.then(class_2170.method_9247("info").then(npcArg().executes(NpcCommand::info)));

        // Type and display

        root.then(class_2170.method_9247("type")
                .then(npcArg().then(class_2170.method_9244("type", StringArgumentType.greedyString()).suggests(TYPES)
                        .executes(c -> {
                            // Normalized the same way as in create, e.g. " Zombie" becomes
                            // "minecraft:zombie", then checked with class_1299.method_5898. An
                            // empty Optional means the type is unknown and nothing is changed.
                            String type = normalizeType(StringArgumentType.getString(c, "type"));
                            if (class_1299.method_5898(type).isEmpty()) {
                                throw error("Unknown entity type: " + type);
                            }
                            return update(c, d -> d.type = type, "Type set to <yellow>" + type + "</yellow>.");
                        }))));

        root.then(class_2170.method_9247("displayname")
                .then(npcArg().then(class_2170.method_9244("name", StringArgumentType.greedyString())
                        .suggests((c, b) -> class_2172.method_9265(List.of("@none"), b))
                        .executes(c -> {
                            // A greedy string, so spaces and markup tags in the name are kept
                            // exactly as typed.
                            String name = StringArgumentType.getString(c, "name");
                            // "@none" in any letter case is stored as the literal "<empty>".
                            // Typing "<empty>" directly stores the same value and gives the same
                            // "hidden" reply.
                            String value = name.equalsIgnoreCase("@none") ? "<empty>" : name;
                            return update(c, d -> d.displayName = value,
                                    value.equals("<empty>") ? "Display name hidden."
                                            : "Display name set to " + value + "<reset><gray>.");
                        }))));

        // Parsing of "--slim", the @none and @mirror keywords and the asynchronous fetch all
        // happen in skin().
        root.then(class_2170.method_9247("skin")
                .then(npcArg().then(class_2170.method_9244("skin", StringArgumentType.greedyString()).suggests(SKINS)
                        .executes(NpcCommand::skin))));

        // Equipment

        root.then(class_2170.method_9247("equipment").then(npcArg()
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("slot", StringArgumentType.word()).suggests(SLOTS)
                                .then(class_2170.method_9247("hand").executes(c -> setEquipment(c,
                                        c.getSource().method_9207().method_6047().method_7972())))
                                .then(class_2170.method_9247("air").executes(c -> setEquipment(c, class_1799.field_8037)))
                                .then(class_2170.method_9244("item", class_2287.method_9776(registries))
                                        .executes(c -> setEquipment(c,
                                                class_2287.method_9777(c, "item").method_9781(1, false))))))
                .then(class_2170.method_9247("clear").executes(c -> {
                    // Clearing empties the stored equipment map and then calls reload and refresh
                    // before saving. setEquipment calls only refresh.
                    Npc npc = npc(c);
                    npc.data().equipment.clear();
                    npc.reload();
                    npc.refresh();
                    save();
                    return ok(c, "Cleared the equipment of <yellow>" + npc.data().name + "</yellow>.");
                }))
                .then(class_2170.method_9247("list").executes(c -> {
                    Npc npc = npc(c);
                    // Reads npc.equipment(), not data().equipment, so the listing shows what the
                    // Npc reports.
                    if (npc.equipment().isEmpty()) {
                        return ok(c, "<yellow>" + npc.data().name + "</yellow> has no equipment.");
                    }
                    // Prints the heading; the per-slot lines follow below.
                    msg(c.getSource(), "Equipment of <yellow>" + npc.data().name + "</yellow>:");
                    // These lines are built from class_2561 components rather than markup strings,
                    // so item names never pass through Text.parse.
                    npc.equipment().forEach((slot, stack) -> c.getSource().method_9226(() -> class_2561
                            .method_43470(" - " + slot.method_5923() + ": ").method_27692(class_124.field_1080)
                            .method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1068)), false));
                    // Returns 1 however many slots are listed.
                    return 1;
                }))));

        // Glowing

        root.then(class_2170.method_9247("glowing")
                .then(npcArg().executes(c -> update(c, d -> d.glowing = !d.glowing, null))
                        .then(class_2170.method_9244("color", StringArgumentType.word()).suggests(COLORS).executes(c -> {
                            // Lowercased first, so "RED" and "Disabled" match their lowercase
                            // forms.
                            String color = StringArgumentType.getString(c, "color").toLowerCase(Locale.ROOT);
                            // "false" works as a synonym for "disabled" even though only
                            // "disabled" is suggested.
                            if (color.equals("disabled") || color.equals("false")) {
                                return update(c, d -> d.glowing = false, "Glowing disabled.");
                            }
                            // "true" turns glowing on and leaves any stored glowingColor
                            // unchanged.
                            if (color.equals("true")) {
                                return update(c, d -> d.glowing = true, "Glowing enabled.");
                            }
                            // Looks the name up with class_124.method_533. A null result, or a
                            // value whose method_543 is false, is refused the same way the COLORS
                            // suggestions filter.
                            class_124 format = class_124.method_533(color);
                            if (format == null || !format.method_543()) {
                                throw error("Unknown color: " + color);
                            }
                            // Sets glowing and its color in one update, so there is only one
                            // reload, refresh and save.
                            return update(c, d -> {
                                d.glowing = true;
                                // Stores the method_537 name of the format, not the user's text.
                                // The reply wraps that name in a tag of the same name so it shows
                                // in its own color.
                                d.glowingColor = format.method_537();
                            }, "Glowing enabled in <" + format.method_537() + ">" + format.method_537()
                                    + "</" + format.method_537() + ">.");
                        }))));

        // Toggles

        root.then(toggle("show_in_tab", d -> d.showInTab, (d, v) -> d.showInTab = v, "Show in tab"));
        // Each toggle gives "<literal> <npc>" to flip the flag and "<literal> <npc> <state>" to
        // set it; see toggle().
        root.then(toggle("collidable", d -> d.collidable, (d, v) -> d.collidable = v, "Collidable"));
        root.then(toggle("turn_to_player", d -> d.turnToPlayer, (d, v) -> d.turnToPlayer = v, "Turn to player"));
        root.then(toggle("mirror_skin", d -> d.mirrorSkin, (d, v) -> d.mirrorSkin = v, "Mirror skin"));

        // Brigadier rejects factors outside 0.0625 to 16 while parsing, so the executor only sees
        // values in that range.
        root.then(class_2170.method_9247("scale").then(npcArg()
                .then(class_2170.method_9244("factor", FloatArgumentType.floatArg(0.0625f, 16f)).executes(c -> {
                    float factor = FloatArgumentType.getFloat(c, "factor");
                    return update(c, d -> d.scale = factor, "Scale set to <yellow>" + factor + "</yellow>.");
                }))));

        // Attributes

        root.then(class_2170.method_9247("attribute").then(npcArg()
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("attribute", StringArgumentType.word()).suggests(ATTRIBUTE_NAMES)
                                .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                                        .suggests(ATTRIBUTE_VALUES)
                                        .executes(c -> {
                                            // Both name and value are lowercased before checking
                                            // and storing, so "POSE Sleeping" is stored as pose =
                                            // "sleeping".
                                            String attribute = StringArgumentType.getString(c, "attribute")
                                                    .toLowerCase(Locale.ROOT);
                                            // The value is a greedy string, so it is trimmed
                                            // before checking and storing.
                                            String value = StringArgumentType.getString(c, "value").trim()
                                                    .toLowerCase(Locale.ROOT);
                                            // Only names in ATTRIBUTES can be set. "remove" has no
                                            // such check.
                                            if (!ATTRIBUTES.contains(attribute)) {
                                                throw error("Unknown attribute. Available: "
                                                        + String.join(", ", ATTRIBUTES));
                                            }
                                            // For pose, the check is only that the uppercased
                                            // value is a class_4050 constant name; the stored
                                            // value stays lowercase.
                                            if (attribute.equals("pose")) {
                                                try {
                                                    // valueOf throws IllegalArgumentException for any
                                                    // name that is not an exact constant, and that
                                                    // becomes the command error.
                                                    class_4050.valueOf(value.toUpperCase(Locale.ROOT));
                                                } catch (IllegalArgumentException e) {
                                                    throw error("Unknown pose: " + value);
                                                }
                                            } else if (attribute.equals("invisible")
                                                    || attribute.equals("on_fire")) {
                                                // After lowercasing, "TRUE" passes as "true", but
                                                // words such as "yes" or "1" are refused.
                                                if (!value.equals("true") && !value.equals("false")) {
                                                    throw error("Value must be true or false");
                                                }
                                            } else {
                                                // MobLooks.validate returns null when the value is
                                                // acceptable, otherwise the text to show as the
                                                // error.
                                                String problem = MobLooks.validate(attribute, value);
                                                if (problem != null) {
                                                    throw error(problem);
                                                }
                                            }
                                            // The result is kept because warnLooks runs after the
                                            // update, so it checks looksError on the reloaded NPC.
                                            int result = update(c, d -> d.attributes.put(attribute, value),
                                                    "Attribute <yellow>" + attribute + "</yellow> set to <yellow>"
                                                            + value + "</yellow>.");
                                            // Prints a note if the NPC reports a looks problem;
                                            // the attribute stays set and the command still
                                            // succeeds.
                                            warnLooks(c);
                                            return result;
                                        }))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("attribute", StringArgumentType.word()).suggests(ATTRIBUTE_NAMES)
                                .executes(c -> {
                                    // Only lowercased, not checked against ATTRIBUTES. Removing a
                                    // key that is not present still reports success.
                                    String attribute = StringArgumentType.getString(c, "attribute")
                                            .toLowerCase(Locale.ROOT);
                                    return update(c, d -> d.attributes.remove(attribute),
                                            "Attribute <yellow>" + attribute + "</yellow> removed.");
                                })))
                .then(class_2170.method_9247("list").executes(c -> {
                    // The listing reads data().attributes directly, in the map's own iteration
                    // order.
                    Npc npc = npc(c);
                    if (npc.data().attributes.isEmpty()) {
                        return ok(c, "No attributes set. Available: " + String.join(", ", ATTRIBUTES));
                    }
                    msg(c.getSource(), "Attributes of <yellow>" + npc.data().name + "</yellow>:");
                    npc.data().attributes.forEach((k, v) -> msg(c.getSource(),
                            " <gray>-</gray> " + k + ": <yellow>" + v + "</yellow>"));
                    return 1;
                }))));

        // NBT, distances, movement

        root.then(class_2170.method_9247("nbt").then(npcArg()
                .then(class_2170.method_9244("nbt", StringArgumentType.greedyString())
                        .suggests((c, b) -> class_2172.method_9265(List.of("@none", "{}"), b))
                        .executes(c -> {
                            // Trimmed so that surrounding spaces do not reach parsing or storage.
                            String nbt = StringArgumentType.getString(c, "nbt").trim();
                            // "@none" in any letter case clears the NBT by storing null, which
                            // info() treats as "no NBT line".
                            if (nbt.equalsIgnoreCase("@none")) {
                                return update(c, d -> d.nbt = null, "NBT cleared.");
                            }
                            try {
                                // Parsed only to validate the input; the parsed result is
                                // discarded and the trimmed original string is what gets stored.
                                Compat.parseSnbt(nbt);
                            } catch (CommandSyntaxException e) {
                                // The CommandSyntaxException from parsing is rethrown in this
                                // command's red error style with the parser's message.
                                throw error("Invalid NBT: " + e.getMessage());
                            }
                            // "<" is escaped in the reply, so text like "{a:\"<b>\"}" is shown
                            // literally instead of being read as a tag.
                            int result = update(c, d -> d.nbt = nbt,
                                    "NBT set to <yellow>" + nbt.replace("<", "\\<") + "</yellow>.");
                            // As with attributes, looks problems only produce a note.
                            warnLooks(c);
                            return result;
                        }))));

        root.then(class_2170.method_9247("turn_to_player_distance").then(npcArg()
                .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 256)).executes(c -> {
                    // Brigadier limits this to 1 through 256.
                    int distance = IntegerArgumentType.getInteger(c, "distance");
                    return update(c, d -> d.turnToPlayerDistance = distance,
                            "Turn distance set to <yellow>" + distance + "</yellow>.");
                }))));

        root.then(class_2170.method_9247("visibility_distance").then(npcArg()
                .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 512)).executes(c -> {
                    // Brigadier limits this to 1 through 512.
                    int distance = IntegerArgumentType.getInteger(c, "distance");
                    return update(c, d -> d.visibilityDistance = distance,
                            "Visibility distance set to <yellow>" + distance + "</yellow>.");
                }))));

        root.then(class_2170.method_9247("move_here").then(npcArg().executes(c -> {
            // The NPC takes the world, position, yaw and pitch of the entity the source's
            // method_9207 returns.
            var player = c.getSource().method_9207();
            return move(c, (class_3218) player.method_37908(), player.method_19538(),
                    player.method_36454(), player.method_36455());
        })));

        root.then(class_2170.method_9247("move_to").then(npcArg()
                .then(class_2170.method_9244("pos", class_2277.method_9737())
                        .executes(c -> {
                            // Only the position changes; the world comes from the command source's
                            // method_9225, and yaw and pitch are copied from the NPC so its
                            // rotation stays the same.
                            Npc npc = npc(c);
                            return move(c, c.getSource().method_9225(), class_2277.method_9736(c, "pos"),
                                    npc.data().yaw, npc.data().pitch);
                        })
                        .then(class_2170.method_9244("world", class_2181.method_9288())
                                .executes(c -> {
                                    // Same as the form above, but the world comes from the "world"
                                    // argument.
                                    Npc npc = npc(c);
                                    return move(c, class_2181.method_9289(c, "world"),
                                            class_2277.method_9736(c, "pos"), npc.data().yaw, npc.data().pitch);
                                })))));

        root.then(class_2170.method_9247("rotate").then(npcArg()
                .then(class_2170.method_9244("yaw", FloatArgumentType.floatArg(-360, 360))
                        .then(class_2170.method_9244("pitch", FloatArgumentType.floatArg(-90, 90)).executes(c -> {
                            // Brigadier limits yaw to -360 through 360 and pitch to -90 through
                            // 90.
                            float yaw = FloatArgumentType.getFloat(c, "yaw");
                            float pitch = FloatArgumentType.getFloat(c, "pitch");
                            return update(c, d -> {
                                d.yaw = yaw;
                                d.pitch = pitch;
                            }, "Rotation set to <yellow>" + yaw + " " + pitch + "</yellow>.");
                        })))));

        // Only x and z are moved; y is untouched.
        root.then(class_2170.method_9247("center").then(npcArg().executes(c -> update(c, d -> {
            // floor plus 0.5 puts the coordinate in the middle of its block: x = 10.8 gives 10.5,
            // and x = -3.2 gives floor -4.0, so -3.5.
            d.x = Math.floor(d.x) + 0.5;
            d.z = Math.floor(d.z) + 0.5;
        }, "Centered on its block."))));

        // The player moves to the NPC; the NPC's data is not changed and nothing is saved.
        root.then(class_2170.method_9247("teleport").then(npcArg().executes(c -> {
            Npc npc = npc(c);
            var player = c.getSource().method_9207();
            // The stored world id is turned back into a level; null means that world is not
            // currently loaded, and the command fails.
            class_3218 level = BelveDorMod.level(npc.data().world);
            if (level == null) {
                throw error("World " + npc.data().world + " is not loaded.");
            }
            Compat.teleport(player, level, npc.data().x, npc.data().y, npc.data().z,
                    npc.data().yaw, npc.data().pitch);
            return ok(c, "Teleported to <yellow>" + npc.data().name + "</yellow>.");
        })));

        root.then(class_2170.method_9247("interaction_cooldown").then(npcArg()
                .then(class_2170.method_9244("cooldown", StringArgumentType.word())
                        .suggests((c, b) -> class_2172.method_9265(List.of("disabled", "1", "5", "10"), b))
                        .executes(c -> {
                            // Lowercased first, so "OFF" and "Disabled" both count as turning the
                            // cooldown off.
                            String raw = StringArgumentType.getString(c, "cooldown").toLowerCase(Locale.ROOT);
                            float seconds;
                            // Both keywords mean 0 seconds, which info() and the reply show as
                            // disabled.
                            if (raw.equals("disabled") || raw.equals("off")) {
                                seconds = 0;
                            } else {
                                try {
                                    // Every "s" is removed before parsing, so "2.5s" becomes 2.5
                                    // and "10" stays 10. Text that still does not parse becomes a
                                    // command error.
                                    seconds = Float.parseFloat(raw.replace("s", ""));
                                } catch (NumberFormatException e) {
                                    throw error("Cooldown must be 'disabled' or a number of seconds");
                                }
                            }
                            // Negative numbers are clamped to 0, so "-3" disables the cooldown
                            // just like "disabled".
                            float s = Math.max(0, seconds);
                            // The reply is chosen from the clamped value, so "0" and "-3" both say
                            // the cooldown is disabled.
                            return update(c, d -> d.interactionCooldown = s, s == 0
                                    ? "Interaction cooldown disabled."
                                    : "Interaction cooldown set to <yellow>" + s + "s</yellow>.");
                        }))));

        // Actions

        root.then(class_2170.method_9247("action").then(npcArg().then(actionTree())));

        // Registration happens only after every child has been attached to root.
        dispatcher.register(root);
    }

    /**
     * Builds the branch under "action <npc>": a "trigger" word followed by the edit, list and
     * execute literals. The trigger text is not checked while parsing; trigger(c) checks it when a
     * subcommand runs.
     */
    private static RequiredArgumentBuilder<class_2168, String> actionTree() {
        RequiredArgumentBuilder<class_2168, String> trigger = class_2170.method_9244("trigger",
                StringArgumentType.word()).suggests(TRIGGERS);

        // Appends the new action at the end of the trigger's list; actionArgs parses and checks
        // the action first.
        trigger.then(class_2170.method_9247("add").then(actionArgs((c, a) -> {
            actions(c).add(a);
            return "Added <yellow>" + a + "</yellow>.";
        })));

        // Inserts before an existing entry. For a list of 3, index 2 gives position 1, so the new
        // action becomes #2. index() refuses numbers past the end, so add_before cannot be used on
        // an empty list.
        trigger.then(class_2170.method_9247("add_before")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).then(actionArgs((c, a) -> {
                    List<NpcAction> list = actions(c);
                    int index = index(c, list);
                    list.add(index, a);
                    return "Inserted <yellow>" + a + "</yellow> at #" + (index + 1) + ".";
                }))));

        trigger.then(class_2170.method_9247("add_after")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).then(actionArgs((c, a) -> {
                    List<NpcAction> list = actions(c);
                    // Inserts after an existing entry. For a list of 3, index 3 gives 2 + 1 = 3,
                    // which equals the size, so the action is appended and reported as #4.
                    int index = index(c, list) + 1;
                    list.add(index, a);
                    return "Inserted <yellow>" + a + "</yellow> at #" + (index + 1) + ".";
                }))));

        trigger.then(class_2170.method_9247("set")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).then(actionArgs((c, a) -> {
                    List<NpcAction> list = actions(c);
                    int index = index(c, list);
                    // Replaces the entry in place; the list's length does not change.
                    list.set(index, a);
                    return "Action #" + (index + 1) + " set to <yellow>" + a + "</yellow>.";
                }))));

        trigger.then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).executes(c -> {
                    List<NpcAction> list = actions(c);
                    // The index is checked first, then the removed action is kept for the reply.
                    NpcAction removed = list.remove(index(c, list));
                    save();
                    return ok(c, "Removed <yellow>" + removed + "</yellow>.");
                })));

        trigger.then(class_2170.method_9247("move_up")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).executes(c -> {
                    List<NpcAction> list = actions(c);
                    int index = index(c, list);
                    // The first entry cannot move up, so the list is left as it is and an error is
                    // returned.
                    if (index == 0) {
                        throw error("That action is already first.");
                    }
                    // Removing and reinserting one slot earlier swaps neighbours: [A, B, C] with
                    // index 3 removes C to get [A, B], then inserts at 1 to give [A, C, B].
                    list.add(index - 1, list.remove(index));
                    save();
                    return ok(c, "Moved action up.");
                })));

        trigger.then(class_2170.method_9247("move_down")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).executes(c -> {
                    List<NpcAction> list = actions(c);
                    int index = index(c, list);
                    // The last entry cannot move down.
                    if (index == list.size() - 1) {
                        throw error("That action is already last.");
                    }
                    // [A, B, C] with index 1 removes A to get [B, C], then inserts at 1 to give
                    // [B, A, C].
                    list.add(index + 1, list.remove(index));
                    save();
                    return ok(c, "Moved action down.");
                })));

        trigger.then(class_2170.method_9247("clear").executes(c -> {
            // Only the list for this trigger is emptied; other triggers keep their actions.
            actions(c).clear();
            save();
            return ok(c, "Cleared all <yellow>" + trigger(c).id() + "</yellow> actions.");
        }));

        trigger.then(class_2170.method_9247("list").executes(c -> {
            // The command result is the number of listed actions, or 1 for the "no actions" reply
            // from ok.
            List<NpcAction> list = actions(c);
            if (list.isEmpty()) {
                return ok(c, "No <yellow>" + trigger(c).id() + "</yellow> actions.");
            }
            msg(c.getSource(), "<yellow>" + trigger(c).id() + "</yellow> actions of <yellow>"
                    + npc(c).data().name + "</yellow>:");
            for (int i = 0; i < list.size(); i++) {
                NpcAction a = list.get(i);
                // i changes as the loop runs, so the lambda captures a separate final copy of the
                // 1-based number.
                int n = i + 1;
                // Built from components rather than markup, so action values containing "<" are
                // shown as typed; a null value shows nothing after the type.
                c.getSource().method_9226(() -> class_2561.method_43470(" " + n + ". ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(a.type).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(a.value == null ? "" : " " + a.value)
                                .method_27692(class_124.field_1068)), false);
            }
            return list.size();
        }));

        trigger.then(class_2170.method_9247("execute").executes(c -> {
            // Runs the trigger's actions for the calling player right away; nothing is changed or
            // saved.
            var player = c.getSource().method_9207();
            npc(c).execute(player, trigger(c));
            return 1;
        }));

        return trigger;
    }

    /**
     * Adds the shared "action_type [value]" arguments under each edit subcommand. Both the short
     * form (value null) and the long form go through applyAction, so the only difference between
     * add, add_before, add_after and set is the ActionEdit passed in.
     */
    private static ArgumentBuilder<class_2168, ?> actionArgs(ActionEdit edit) {
        return class_2170.method_9244("action_type", StringArgumentType.word()).suggests(ACTION_TYPES)
                .executes(c -> applyAction(c, edit, null))
                .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                        .executes(c -> applyAction(c, edit, StringArgumentType.getString(c, "value"))));
    }

    private static int applyAction(CommandContext<class_2168> c, ActionEdit edit, String value)
            throws CommandSyntaxException {
        // Called only so that an unknown trigger fails before the action type is checked; the
        // return value is not used here.
        trigger(c);
        String typeId = StringArgumentType.getString(c, "action_type");
        // byId returns null for unknown ids, which becomes a command error.
        ActionType type = ActionType.byId(typeId);
        if (type == null) {
            throw error("Unknown action type: " + typeId);
        }
        // A null value (short form) or a value that is only spaces is refused for types that need
        // one.
        if (type.requiresValue() && (value == null || value.isBlank())) {
            throw error("The " + type.id() + " action needs a value.");
        }
        // A value typed for a type that does not need one is dropped, and the action is stored
        // with null.
        String message = edit.apply(c, new NpcAction(type, type.requiresValue() ? value : null));
        // Saved once after the edit has changed the list from NpcData.actions, whatever the edit
        // was.
        save();
        return ok(c, message);
    }

    /**
     * The edit step of an action subcommand. It changes the trigger's list, returns the reply
     * text, and may throw, e.g. from index().
     */
    @FunctionalInterface
    private interface ActionEdit {
        String apply(CommandContext<class_2168> c, NpcAction a) throws CommandSyntaxException;
    }

    // Sub commands

    private static int help(class_2168 src) {
        // Help needs no NPC or player and always returns 1.
        msg(src, "Commands <gray>(" + BelveDorMod.VERSION + ")</gray>");
        String[] lines = {
                "create <name> [type]",
                "remove <npc>",
                "copy <npc> <new_name>",
                "rename <npc> <new_name>",
                "list [type]",
                "nearby [radius]",
                "info <npc>",
                "type <npc> <type>",
                "displayname <npc> <@none|text>",
                "skin <npc> <@none|@mirror|name|url> [--slim]",
                "equipment <npc> <set|clear|list>",
                "glowing <npc> [disabled|color]",
                "show_in_tab <npc> [state]",
                "collidable <npc> [state]",
                "scale <npc> <factor>",
                "attribute <npc> <set|remove|list>",
                "nbt <npc> <@none|snbt>",
                "turn_to_player <npc> [state]",
                "turn_to_player_distance <npc> <distance>",
                "visibility_distance <npc> <distance>",
                "move_here <npc>",
                "move_to <npc> <x y z> [world]",
                "rotate <npc> <yaw> <pitch>",
                "center <npc>",
                "teleport <npc>",
                "action <npc> <trigger> <add|add_before|add_after|set|remove|move_up|move_down|clear|list|execute>",
                "interaction_cooldown <npc> <disabled|seconds>",
                "version",
                "save",
                "reload"
        };
        // "<" is escaped so placeholders like <name> and <npc> are shown literally instead of
        // being read as tags.
        for (String line : lines) {
            src.method_9226(() -> Text.parse(" <gray>/npc</gray> <yellow>"
                    + line.replace("<", "\\<") + "</yellow>"), false);
        }
        return 1;
    }

    /**
     * Used both with the "minecraft:player" default and with a typed type. The name is checked
     * before the type, and the new NPC takes the world, position and rotation of the entity that
     * ran the command.
     */
    private static int create(CommandContext<class_2168> c, String rawType) throws CommandSyntaxException {
        var player = c.getSource().method_9207();
        String name = validNewName(StringArgumentType.getString(c, "name"));
        String type = normalizeType(rawType);
        if (class_1299.method_5898(type).isEmpty()) {
            throw error("Unknown entity type: " + type);
        }
        var data = new NpcData();
        data.id = UUID.randomUUID().toString();
        data.name = name;
        // Records the method_5667 value of that entity as a string.
        data.creator = player.method_5667().toString();
        data.world = Compat.levelId((class_3218) player.method_37908());
        data.x = player.method_23317();
        data.y = player.method_23318();
        data.z = player.method_23321();
        data.yaw = player.method_36454();
        data.pitch = player.method_36455();
        data.type = type;
        // Copies the caller's texture value and signature into the skin only when Compat.textures
        // returns something; otherwise the NPC starts with no skin data.
        var textures = Compat.textures(player);
        if (textures != null) {
            data.skin = new SkinData(player.method_5820(),
                    textures.value(), textures.signature());
        }
        // Added to the store and saved at once, so a new NPC survives a restart without a manual
        // save.
        BelveDorMod.npcs().add(data);
        save();
        return ok(c, "Created NPC <yellow>" + name + "</yellow>. Try <yellow>/npc displayname "
                + name + " \\<text></yellow> or <yellow>/npc action " + name
                + " right_click add message Hi!</yellow>");
    }

    /**
     * Returns 0 for an empty list, otherwise the number listed. Entries are sorted by name
     * ignoring case, and "minecraft:" is removed from type and world for display.
     */
    private static int list(class_2168 src, List<Npc> npcs, String title) {
        if (npcs.isEmpty()) {
            msg(src, "There are no NPCs.");
            return 0;
        }
        msg(src, title + " <gray>(" + npcs.size() + ")</gray>:");
        // Sorting uses toLowerCase with the default locale, unlike the Locale.ROOT used elsewhere
        // in this class.
        for (Npc npc : npcs.stream().sorted(Comparator.comparing(n -> n.data().name.toLowerCase())).toList()) {
            NpcData d = npc.data();
            // Locale.ROOT keeps "." as the decimal point, e.g. x = 12.345 prints as 12.3.
            msg(src, String.format(Locale.ROOT, " <gray>-</gray> <yellow>%s</yellow> <gray>%s, %s %.1f %.1f %.1f</gray>",
                    d.name, d.type.replace("minecraft:", ""), d.world.replace("minecraft:", ""),
                    d.x, d.y, d.z));
        }
        return npcs.size();
    }

    /**
     * Lists NPCs in the caller's world whose squared distance is at most radius squared, nearest
     * first. Each is shown with its distance, taken as the square root of the squared distance.
     */
    private static int nearby(CommandContext<class_2168> c, int radius) throws CommandSyntaxException {
        var player = c.getSource().method_9207();
        String world = Compat.levelId((class_3218) player.method_37908());
        class_243 pos = player.method_19538();
        // The radius is squared as a double: radius 50000 gives 2.5e9, which would overflow int
        // but is exact in double. NPCs in other worlds are skipped by comparing world id strings.
        List<Npc> list = BelveDorMod.npcs().all().stream()
                .filter(n -> n.data().world.equals(world) && n.position().method_1025(pos) <= radius * (double) radius)
                .sorted(Comparator.comparingDouble(n -> n.position().method_1025(pos)))
                .toList();
        if (list.isEmpty()) {
            return ok(c, "No NPCs within " + radius + " blocks.");
        }
        msg(c.getSource(), "NPCs within " + radius + " blocks:");
        for (Npc npc : list) {
            msg(c.getSource(), String.format(Locale.ROOT, " <gray>-</gray> <yellow>%s</yellow> <gray>%.1f blocks away</gray>",
                    npc.data().name, Math.sqrt(npc.position().method_1025(pos))));
        }
        return list.size();
    }

    /**
     * Prints one line per setting. The display name is shown through Text.parse so its markup
     * renders, while other values use line() as plain text.
     */
    private static int info(CommandContext<class_2168> c) throws CommandSyntaxException {
        Npc npc = npc(c);
        NpcData d = npc.data();
        class_2168 src = c.getSource();
        msg(src, "Info for <yellow>" + d.name + "</yellow>:");
        line(src, "Type", d.type);
        // method_27661 on the parsed label gives a component the parsed display name can be
        // appended to.
        src.method_9226(() -> Text.parse(" <gray>Display name:</gray> ").method_27661()
                .method_10852(Text.parse(npc.displayNameRaw())), false);
        line(src, "Location", String.format(Locale.ROOT, "%s %.2f %.2f %.2f (%.1f / %.1f)",
                d.world, d.x, d.y, d.z, d.yaw, d.pitch));
        // Skin and tab settings are shown only for player NPCs. @mirror takes priority over stored
        // skin data in the display.
        if (npc.isPlayer()) {
            line(src, "Skin", d.mirrorSkin ? "@mirror" : d.skin == null ? "@none"
                    : d.skin.identifier + (d.skin.slim ? " (slim)" : ""));
            line(src, "Show in tab", String.valueOf(d.showInTab));
        }
        line(src, "Glowing", d.glowing ? d.glowingColor : "disabled");
        // The distances come from the Npc's methods rather than the raw fields and are cast to
        // int, so 19.9 shows as 19.
        line(src, "Turn to player", d.turnToPlayer + " (distance " + (int) npc.turnDistance() + ")");
        line(src, "Collidable", String.valueOf(d.collidable));
        line(src, "Scale", String.valueOf(d.scale));
        line(src, "Visibility distance", String.valueOf((int) npc.visibilityDistance()));
        line(src, "Interaction cooldown", d.interactionCooldown <= 0 ? "disabled"
                : d.interactionCooldown + "s");
        line(src, "Equipment", npc.equipment().isEmpty() ? "none"
                : String.join(", ", npc.equipment().keySet().stream().map(class_1304::method_5923).toList()));
        line(src, "Attributes", d.attributes.isEmpty() ? "none" : d.attributes.toString());
        if (d.nbt != null) {
            line(src, "NBT", d.nbt);
        }
        if (npc.looksError() != null) {
            line(src, "Looks problem", npc.looksError());
        }
        // The total counts every trigger, but only triggers with actions appear in the brackets,
        // e.g. lists of 2 and 0 give "2 (<first key>: 2)".
        int total = d.actions.values().stream().mapToInt(List::size).sum();
        line(src, "Actions", total + " (" + String.join(", ", d.actions.entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .map(e -> e.getKey() + ": " + e.getValue().size()).toList()) + ")");
        return 1;
    }

    private static int skin(CommandContext<class_2168> c) throws CommandSyntaxException {
        Npc npc = npc(c);
        String input = StringArgumentType.getString(c, "skin").trim();
        boolean slim = false;
        // A trailing "--slim" is cut off and sets the slim flag, e.g. "Steve --slim" becomes
        // "Steve" with slim = true.
        if (input.endsWith("--slim")) {
            slim = true;
            input = input.substring(0, input.length() - "--slim".length()).trim();
        }

        // Only a note; the skin is still changed for non-player NPCs.
        if (!npc.isPlayer()) {
            msg(c.getSource(), "<yellow>Note:</yellow> skins only show on player NPCs (use /npc type "
                    + npc.data().name + " player).");
        }

        // Clears both stored skin data and mirroring.
        if (input.equalsIgnoreCase("@none")) {
            return update(c, d -> {
                d.skin = null;
                d.mirrorSkin = false;
            }, "Skin removed.");
        }
        // Turns mirroring on but keeps any stored skin data, which info() stops showing while
        // mirroring is set.
        if (input.equalsIgnoreCase("@mirror")) {
            return update(c, d -> d.mirrorSkin = true, "Every player now sees their own skin.");
        }

        class_2168 src = c.getSource();
        // A final copy of input, since the lambda below cannot capture the reassigned variable.
        final String identifier = input;
        msg(src, "Fetching skin <yellow>" + identifier + "</yellow>...");
        var server = src.method_9211();
        // The completion callback may run on another thread, so its work is handed to the server's
        // executor before any NPC data is touched.
        SkinFetcher.fetch(identifier, slim).whenComplete((skin, err) -> server.execute(() -> {
            if (err != null) {
                // When the error wraps a cause, the cause's message is shown instead of the
                // wrapper's.
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                src.method_9213(Text.parse(PREFIX + "<red>Could not fetch skin: " + cause.getMessage()));
                return;
            }
            // The NPC is looked up again by the Npc's current name; if nothing is found, the
            // fetched skin is dropped without any message.
            Npc current = BelveDorMod.npcs().get(npc.data().name);
            if (current == null) {
                return;
            }
            // Setting a fetched skin turns mirroring off, so the new skin is visible instead of
            // each viewer's own.
            current.data().skin = skin;
            current.data().mirrorSkin = false;
            current.refresh();
            save();
            msg(src, "Skin of <yellow>" + current.data().name + "</yellow> set to <yellow>"
                    + identifier + "</yellow>.");
        }));
        return 1;
    }

    /**
     * Sets one equipment slot from the typed slot name. When the stack's method_7960 is true, as
     * for the "air" form, the reply says the slot was cleared.
     */
    private static int setEquipment(CommandContext<class_2168> c, class_1799 stack)
            throws CommandSyntaxException {
        Npc npc = npc(c);
        String slotName = StringArgumentType.getString(c, "slot");
        // Npc.slot returns null for names it does not know, which becomes the error below.
        class_1304 slot = Npc.slot(slotName);
        if (slot == null) {
            throw error("Unknown slot: " + slotName);
        }
        // Goes through Npc.setEquipment followed only by refresh; the clear subcommand also calls
        // reload.
        npc.setEquipment(slot, stack);
        npc.refresh();
        save();
        return ok(c, stack.method_7960()
                ? "Cleared slot <yellow>" + slot.method_5923() + "</yellow>."
                : "Set <yellow>" + slot.method_5923() + "</yellow> to <yellow>"
                        + stack.method_7964().getString() + "</yellow>.");
    }

    /**
     * Overwrites world, position and rotation together, then calls refresh and saves. It does not
     * call reload as update does.
     */
    private static int move(CommandContext<class_2168> c, class_3218 level, class_243 pos, float yaw, float pitch)
            throws CommandSyntaxException {
        Npc npc = npc(c);
        NpcData d = npc.data();
        d.world = Compat.levelId(level);
        d.x = pos.field_1352;
        d.y = pos.field_1351;
        d.z = pos.field_1350;
        d.yaw = yaw;
        d.pitch = pitch;
        npc.refresh();
        save();
        return ok(c, "Moved <yellow>" + d.name + "</yellow>.");
    }

    /**
     * Reads one boolean field for toggle.
     */
    private static interface Getter { boolean get(NpcData d); }

    /**
     * Writes one boolean field for toggle.
     */
    private static interface Setter { void set(NpcData d, boolean v); }

    /**
     * Builds "<literal> <npc> [state]". Without a state, the current value is read and the
     * opposite stored; with a state, that value is stored. Both go through update.
     */
    private static LiteralArgumentBuilder<class_2168> toggle(String literal, Getter getter, Setter setter,
                                                             String label) {
        return class_2170.method_9247(literal)
                .then(npcArg().executes(c -> {
                    // The new value is worked out before update, so the reply shows the value that
                    // was stored.
                    boolean value = !getter.get(npc(c).data());
                    return update(c, d -> setter.set(d, value),
                            label + ": <yellow>" + value + "</yellow>.");
                }).then(class_2170.method_9244("state", BoolArgumentType.bool()).executes(c -> {
                    boolean value = BoolArgumentType.getBool(c, "state");
                    return update(c, d -> setter.set(d, value),
                            label + ": <yellow>" + value + "</yellow>.");
                })));
    }

    // Helpers

    /** Applies a change, reloads and refreshes the npc and reports the result. */
    private static int update(CommandContext<class_2168> c, Consumer<NpcData> change,
                              String message) throws CommandSyntaxException {
        // The order matters: the change is applied to the data, then reload and refresh make the
        // live NPC match it, and only then is the store saved. A null message is used only by the
        // bare glowing toggle, which gets the flag's new value in its reply.
        Npc npc = npc(c);
        change.accept(npc.data());
        npc.reload();
        npc.refresh();
        save();
        if (message == null) {
            message = "Glowing: <yellow>" + npc.data().glowing + "</yellow>.";
        }
        return ok(c, message);
    }

    /**
     * Prints the NPC's looks problem as a note, if it has one; it never fails the command.
     */
    private static void warnLooks(CommandContext<class_2168> c) throws CommandSyntaxException {
        String problem = npc(c).looksError();
        if (problem != null) {
            msg(c.getSource(), "<yellow>Note:</yellow> " + problem);
        }
    }

    /**
     * Every per-NPC subcommand must use this builder, because npc(c) reads the argument named
     * "npc".
     */
    private static RequiredArgumentBuilder<class_2168, String> npcArg() {
        return class_2170.method_9244("npc", StringArgumentType.word()).suggests(NPCS);
    }

    /**
     * Looks the NPC up by the exact text of the "npc" argument; an unknown name becomes a command
     * error.
     */
    private static Npc npc(CommandContext<class_2168> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "npc");
        Npc npc = BelveDorMod.npcs().get(name);
        if (npc == null) {
            throw error("No NPC named " + name + ".");
        }
        return npc;
    }

    private static ActionTrigger trigger(CommandContext<class_2168> c) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "trigger");
        // byId returns null for unknown ids; the error lists the accepted trigger names.
        ActionTrigger trigger = ActionTrigger.byId(id);
        if (trigger == null) {
            throw error("Unknown trigger: " + id + ". Use any_click, left_click, right_click or custom.");
        }
        return trigger;
    }

    /**
     * Resolves the NPC before the trigger, so an unknown NPC is reported ahead of an unknown
     * trigger. The result is the trigger's list from NpcData.actions.
     */
    private static List<NpcAction> actions(CommandContext<class_2168> c) throws CommandSyntaxException {
        return npc(c).data().actions(trigger(c).id());
    }

    /** The 1 based "index" argument resolved against the matching list. */
    private static int index(CommandContext<class_2168> c, List<NpcAction> list) throws CommandSyntaxException {
        // The user's number minus one: "3" on a list of 2 gives 2, which is not below the size, so
        // the error reads "There is no action #3 (2 actions)".
        int index = IntegerArgumentType.getInteger(c, "index") - 1;
        if (index < 0 || index >= list.size()) {
            throw error("There is no action #" + (index + 1) + " (" + list.size() + " actions).");
        }
        return index;
    }

    /**
     * Checks the name against VALID_NAME, then makes sure no NPC already has that exact name; the
     * format error is reported first.
     */
    private static String validNewName(String name) throws CommandSyntaxException {
        if (!VALID_NAME.matcher(name).matches()) {
            throw error("Names may only contain letters, numbers, _ and -.");
        }
        if (BelveDorMod.npcs().get(name) != null) {
            throw error("An NPC named " + name + " already exists.");
        }
        return name;
    }

    /**
     * Trims and lowercases, then adds "minecraft:" only when there is no namespace: " Zombie"
     * becomes "minecraft:zombie", and "mymod:golem" is left as it is.
     */
    private static String normalizeType(String type) {
        type = type.trim().toLowerCase(Locale.ROOT);
        return type.contains(":") ? type : "minecraft:" + type;
    }

    /**
     * Always saves the whole NPC store, not just the NPC that changed.
     */
    private static void save() {
        BelveDorMod.npcs().save();
    }

    /**
     * Package-private so other classes in belvedor.command can send prefixed messages. The text is
     * parsed inside the supplier with PREFIX and a gray tag in front.
     */
    static void msg(class_2168 src, String miniMessage) {
        src.method_9226(() -> Text.parse(PREFIX + "<gray>" + miniMessage), false);
    }

    /**
     * Both parts are plain components, so a value containing "<" is shown as it is rather than
     * parsed.
     */
    private static void line(class_2168 src, String key, String value) {
        src.method_9226(() -> class_2561.method_43470(" " + key + ": ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(value).method_27692(class_124.field_1068)), false);
    }

    /**
     * Sends the message and returns 1 as the command's result.
     */
    private static int ok(CommandContext<class_2168> c, String message) {
        msg(c.getSource(), message);
        return 1;
    }

    private static CommandSyntaxException error(String message) {
        // Builds the exception without throwing it; callers write "throw error(...)". The message
        // goes through Text.parse with a red tag in front.
        return new SimpleCommandExceptionType(Text.parse("<red>" + message)).create();
    }
}
