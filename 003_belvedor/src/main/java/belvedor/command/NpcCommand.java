/*
 * Builds the Brigadier tree under the literal "npc" and turns each subcommand into an edit of the
 * NPCs held by BelveDorMod.npcs(). Most executors follow one path: npc(ctx) resolves the "npc"
 * argument by name, a change is applied to its NpcData, the Npc is reloaded and refreshed, the
 * whole store is saved, and ok or msg replies with PREFIX-styled text. The action subtree works on
 * the per-trigger action list inside NpcData, and the helpers index and trigger validate arguments
 * lazily, at execution time. Skin lookups finish asynchronously and are handed back to the server
 * through server.execute before any data is touched. Failures are reported by throwing the
 * CommandSyntaxException that error builds.
 */
package belvedor.command;

import com.mojang.authlib.properties.Property;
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
import net.minecraft.server.MinecraftServer;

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
 * The {@code /npc} command tree.
 *
 * <p>Skins are fetched on a background thread and the result is applied on the server thread.</p>
 */
public final class NpcCommand {

    /**
     * Mini-message markup parsed by Text.parse; msg prepends it to every reply, and the skin error
     * path prepends it by hand because it sends through method_9213 instead of msg.
     */
    private static final String PREFIX = "<gradient:#ff9c00:#ffd000>NPCs</gradient> <dark_gray>»</dark_gray> ";

    /**
     * Accepts 1 to 64 characters from letters, digits, underscore and hyphen. The name arguments
     * are Brigadier words, which also let through characters such as '.' and '+', so "guard.1"
     * parses but is rejected here, while "guard_1" passes.
     */
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_\\-]{1,64}$");
    /**
     * The three built-in attribute names come first, followed by MobLooks.ATTRIBUTES. The same
     * list drives the name suggestions, the membership check in "attribute set" and the
     * "Available:" text in errors and in "attribute list".
     */
    private static final List<String> ATTRIBUTES =
            Stream.concat(Stream.of("pose", "invisible", "on_fire"), MobLooks.ATTRIBUTES.stream()).toList();

    /**
     * Built on every completion request, so the suggestions reflect NPCs created, renamed or
     * removed since registration.
     */
    private static final SuggestionProvider<class_2168> NPCS = (ctx, b) ->
            class_2172.method_9264(BelveDorMod.npcs().all().stream().map(n -> n.data().name), b);

    /**
     * Lists every id in the class_7923.field_41177 registry for the create, list and type
     * commands.
     */
    private static final SuggestionProvider<class_2168> TYPES = (ctx, b) -> {
        List<String> ids = new ArrayList<>();
        for (class_1299<?> type : class_7923.field_41177) {
            // Vanilla ids are shown without "minecraft:" (for example "minecraft:zombie" becomes
            // "zombie"), while modded ids keep their namespace. normalizeType adds the prefix back
            // when the command runs.
            ids.add(class_7923.field_41177.method_10221(type).toString().replace("minecraft:", ""));
        }
        return class_2172.method_9265(ids, b);
    };

    /**
     * Offers the ids of all ActionTrigger constants. Brigadier does not enforce them, because the
     * trigger argument is a plain word that trigger(ctx) checks.
     */
    private static final SuggestionProvider<class_2168> TRIGGERS = (ctx, b) ->
            class_2172.method_9264(Arrays.stream(ActionTrigger.values()).map(ActionTrigger::id), b);

    /**
     * Offers the id of every ActionType. applyAction resolves whatever is typed through
     * ActionType.byId.
     */
    private static final SuggestionProvider<class_2168> ACTION_TYPES = (ctx, b) ->
            class_2172.method_9264(Arrays.stream(ActionType.values()).map(ActionType::id), b);

    /**
     * Offers the method_5923 name of every class_1304 constant. setEquipment converts the typed
     * name back through Npc.slot.
     */
    private static final SuggestionProvider<class_2168> SLOTS = (ctx, b) ->
            class_2172.method_9264(Arrays.stream(class_1304.values()).map(class_1304::method_5923), b);

    /**
     * The two keywords are followed by each class_124 value that passes method_543. The glowing
     * executor applies the same method_543 test, so each suggested colour is accepted; "false" is
     * also accepted there but is not offered.
     */
    private static final SuggestionProvider<class_2168> COLORS = (ctx, b) -> {
        List<String> list = new ArrayList<>(List.of("disabled", "true"));
        for (class_124 formatting : class_124.values()) {
            if (formatting.method_543()) list.add(formatting.method_537());
        }
        return class_2172.method_9265(list, b);
    };

    private static final SuggestionProvider<class_2168> ATTRIBUTE_NAMES = (ctx, b) ->
            class_2172.method_9265(ATTRIBUTES, b);

    /**
     * Reads the already typed "attribute" argument to decide which values to offer. The switch
     * uses the raw string, not a lowercased one, so "POSE" falls through to the true/false default
     * even though the executor would accept it.
     */
    private static final SuggestionProvider<class_2168> ATTRIBUTE_VALUES = (ctx, b) -> {
        String attribute = StringArgumentType.getString(ctx, "attribute");
        return switch (attribute) {
            // Pose constants are offered in lower case. The set executor upper-cases the value
            // again before calling class_4050.valueOf.
            case "pose" -> class_2172.method_9264(
                    Arrays.stream(class_4050.values()).map(p -> p.name().toLowerCase(Locale.ROOT)), b);
            // Registry keys with the "minecraft:" namespace stripped, so vanilla professions
            // appear bare.
            case "profession" -> class_2172.method_9264(
                    class_7923.field_41195.method_10235().stream()
                            .map(k -> k.toString().replace("minecraft:", "")), b);
            // Same stripping as for professions, applied to the keys of the class_7923.field_41194
            // registry.
            case "villager_type" -> class_2172.method_9264(
                    class_7923.field_41194.method_10235().stream()
                            .map(k -> k.toString().replace("minecraft:", "")), b);
            case "variant" -> class_2172.method_9265(MobLooks.VARIANT_SUGGESTIONS, b);
            case "color" -> class_2172.method_9264(
                    Arrays.stream(class_1767.values()).map(class_1767::method_7792), b);
            // These are hints only. The accepted range is whatever MobLooks.validate allows for
            // "size".
            case "size" -> class_2172.method_9265(List.of("1", "2", "3", "4"), b);
            // Covers invisible, on_fire and every other attribute without a dedicated list by
            // offering the two booleans.
            default -> class_2172.method_9265(List.of("true", "false"), b);
        };
    };

    /**
     * The two keywords that skin() handles itself come first, then the method_5820 name of each
     * class_3222 reached through the source's server at the moment of completion.
     */
    private static final SuggestionProvider<class_2168> SKINS = (ctx, b) -> {
        List<String> list = new ArrayList<>(List.of("@none", "@mirror"));
        for (class_3222 p : ctx.getSource().method_9211().method_3760().method_14571()) {
            list.add(p.method_5820());
        }
        return class_2172.method_9265(list, b);
    };

    /**
     * Holds only static members and is never instantiated.
     */
    private NpcCommand() {}

    /**
     * Registers the complete tree once. registries is only needed to construct the item argument
     * used by "equipment set".
     */
    public static void register(CommandDispatcher<class_2168> dispatcher,
                                class_7157 registries) {
        // Every child inherits this requirement, the permission node "npc.command" with fallback
        // level 2. Running bare "/npc" prints the help.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("npc")
                .requires(src -> Permissions.check(src, "npc.command", 2))
                .executes(ctx -> help(ctx.getSource()));

        // Same output as bare "/npc".
        root.then(class_2170.method_9247("help").executes(ctx -> help(ctx.getSource())));

        // The reply is built from BelveDorMod.VERSION and BelveDorMod.MINECRAFT.
        root.then(class_2170.method_9247("version").executes(ctx -> ok(ctx, "NPCs Fabric <yellow>" + BelveDorMod.VERSION + "</yellow> on Minecraft"
                + " <yellow>" + BelveDorMod.MINECRAFT + "</yellow>")));

        // Also demands "npc.command.admin", on top of the root's "npc.command" check, so a caller
        // needs both nodes.
        root.then(class_2170.method_9247("save").requires(src -> Permissions.check(src, "npc.command.admin", 2))
                .executes(ctx -> {
                    BelveDorMod.npcs().save();
                    return ok(ctx, "Saved " + BelveDorMod.npcs().all().size() + " NPCs.");
                }));

        // Gated by the same two nodes as save.
        root.then(class_2170.method_9247("reload").requires(src -> Permissions.check(src, "npc.command.admin", 2))
                .executes(ctx -> {
                    // The counts are read after reload returns, so they describe the freshly
                    // loaded NPCs and holograms.
                    BelveDorMod.reload();
                    return ok(ctx, "Reloaded config, " + BelveDorMod.npcs().all().size() + " NPCs"
                            + " and " + BelveDorMod.holograms().all().size() + " holograms.");
                }));

        // ---- creation & removal ----

        root.then(class_2170.method_9247("create")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(ctx -> create(ctx, "minecraft:player"))
                        .then(class_2170.method_9244("type", StringArgumentType.greedyString())
                                .suggests(TYPES)
                                .executes(ctx -> create(ctx, StringArgumentType.getString(ctx, "type"))))));

        // Keeps the Npc reference after removal, which is how the reply can still quote its name.
        root.then(class_2170.method_9247("remove").then(npcArg()
                .executes(ctx -> {
                    Npc npc = npc(ctx);
                    BelveDorMod.npcs().remove(npc);
                    save();
                    return ok(ctx, "Removed NPC <yellow>" + npc.data().name + "</yellow>.");
                })));

        root.then(class_2170.method_9247("copy").then(npcArg()
                .then(class_2170.method_9244("new_name", StringArgumentType.word())
                        .executes(ctx -> {
                            Npc npc = npc(ctx);
                            String name = validNewName(StringArgumentType.getString(ctx, "new_name"));
                            // A JSON round trip through GSON builds new objects, so the copy's
                            // lists and maps are separate from the source NPC's and later edits to
                            // one do not reach the other.
                            NpcData copy = BelveDorMod.GSON.fromJson(
                                    BelveDorMod.GSON.toJson(npc.data()), NpcData.class);
                            // A new random id, so the copy is not keyed under the source NPC's id.
                            copy.id = UUID.randomUUID().toString();
                            copy.name = name;
                            // If the source has no explicit display name, the copy gets the
                            // source's name as its display name rather than null.
                            if (npc.data().displayName == null) copy.displayName = npc.data().name;
                            BelveDorMod.npcs().add(copy);
                            save();
                            return ok(ctx, "Copied <yellow>" + npc.data().name + "</yellow> to"
                                    + " <yellow>" + name + "</yellow>.");
                        }))));

        // Resolves the NPC and validates the new name, which must match the format and be unused,
        // before anything changes.
        root.then(class_2170.method_9247("rename").then(npcArg()
                .then(class_2170.method_9244("new_name", StringArgumentType.word())
                        .executes(ctx -> {
                            Npc npc = npc(ctx);
                            // Captured before rename runs, so the reply can show both the old and
                            // the new name.
                            String old = npc.data().name;
                            String name = validNewName(StringArgumentType.getString(ctx, "new_name"));
                            // Goes through the manager's rename instead of assigning data().name
                            // directly; refresh then runs with the new name in place.
                            BelveDorMod.npcs().rename(npc, name);
                            npc.refresh();
                            save();
                            return ok(ctx, "Renamed <yellow>" + old + "</yellow> to"
                                    + " <yellow>" + name + "</yellow>.");
                        }))));

        // ---- lists ----

        root.then(class_2170.method_9247("list")
                .executes(ctx -> list(ctx.getSource(), BelveDorMod.npcs().all().stream().toList(),
                        "All NPCs"))
                .then(class_2170.method_9244("type", StringArgumentType.word()).suggests(TYPES)
                        .executes(ctx -> {
                            // Normalises the filter so both "zombie" and "minecraft:zombie" match
                            // NPCs stored as "minecraft:zombie". The comparison that follows is an
                            // exact equals.
                            String type = normalizeType(StringArgumentType.getString(ctx, "type"));
                            return list(ctx.getSource(),
                                    BelveDorMod.npcs().all().stream()
                                            .filter(n -> n.data().type.equals(type)).toList(),
                                    "NPCs of type " + type);
                        })));

        // The default radius is 20 blocks. The explicit form rejects values below 1 at parse time.
        root.then(class_2170.method_9247("nearby")
                .executes(ctx -> nearby(ctx, 20))
                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1))
                        .executes(ctx -> nearby(ctx, IntegerArgumentType.getInteger(ctx, "radius")))));

        // Read-only; see info().
        root.then(class_2170.method_9247("info").then(npcArg().executes(NpcCommand::info)));

        // ---- appearance ----

        root.then(class_2170.method_9247("type").then(npcArg()
                .then(class_2170.method_9244("type", StringArgumentType.greedyString()).suggests(TYPES)
                        .executes(ctx -> {
                            // Normalises first so that the existence check and the stored value
                            // use the same namespaced id.
                            String type = normalizeType(StringArgumentType.getString(ctx, "type"));
                            // method_5898 yields an empty Optional for an id it cannot resolve,
                            // and the command is rejected before update changes anything.
                            if (class_1299.method_5898(type).isEmpty()) {
                                throw error("Unknown entity type: " + type);
                            }
                            return update(ctx, d -> d.type = type,
                                    "Type set to <yellow>" + type + "</yellow>.");
                        }))));

        root.then(class_2170.method_9247("displayname").then(npcArg()
                .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> class_2172.method_9265(List.of("@none"), b))
                        .executes(ctx -> {
                            // Greedy argument, so the display name may contain spaces and
                            // mini-message tags.
                            String name = StringArgumentType.getString(ctx, "name");
                            // "@none" in any letter case is stored as the literal "<empty>". The
                            // reply uses that same string to choose its message.
                            String value = name.equalsIgnoreCase("@none") ? "<empty>" : name;
                            // "<reset><gray>" follows the user's text so its formatting does not
                            // carry over to the closing period of the reply.
                            return update(ctx, d -> d.displayName = value,
                                    value.equals("<empty>") ? "Display name hidden."
                                            : "Display name set to " + value + "<reset><gray>.");
                        }))));

        // Greedy, so skin() can find an optional "--slim" suffix after the identifier.
        root.then(class_2170.method_9247("skin").then(npcArg()
                .then(class_2170.method_9244("skin", StringArgumentType.greedyString()).suggests(SKINS)
                        .executes(NpcCommand::skin))));

        // ---- equipment ----

        root.then(class_2170.method_9247("equipment").then(npcArg()
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("slot", StringArgumentType.word()).suggests(SLOTS)
                                .then(class_2170.method_9247("hand").executes(ctx ->
                                        setEquipment(ctx, ctx.getSource().method_9207()
                                                .method_6047().method_7972())))
                                .then(class_2170.method_9247("air").executes(ctx ->
                                        setEquipment(ctx, class_1799.field_8037)))
                                .then(class_2170.method_9244("item", class_2287.method_9776(registries))
                                        .executes(ctx -> setEquipment(ctx,
                                                class_2287.method_9777(ctx, "item").method_9781(1, false))))))
                .then(class_2170.method_9247("clear").executes(ctx -> {
                    // Empties the stored equipment map and then rebuilds the NPC in the same order
                    // update uses: reload, refresh, save.
                    Npc npc = npc(ctx);
                    npc.data().equipment.clear();
                    npc.reload();
                    npc.refresh();
                    save();
                    return ok(ctx, "Cleared the equipment of <yellow>" + npc.data().name + "</yellow>.");
                }))
                .then(class_2170.method_9247("list").executes(ctx -> {
                    Npc npc = npc(ctx);
                    // Tests npc.equipment() rather than data().equipment, so what is listed is
                    // whatever the Npc itself reports.
                    if (npc.equipment().isEmpty()) {
                        return ok(ctx, "<yellow>" + npc.data().name + "</yellow> has no equipment.");
                    }
                    msg(ctx.getSource(), "Equipment of <yellow>" + npc.data().name + "</yellow>:");
                    // Each entry is built directly as components instead of through Text.parse, so
                    // the item's name component from method_7964 is appended unchanged, without
                    // being read as markup.
                    npc.equipment().forEach((slot, stack) -> ctx.getSource().method_9226(() ->
                            class_2561.method_43470(" - " + slot.method_5923() + ": ")
                                    .method_27692(class_124.field_1080)
                                    .method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1068)),
                            false));
                    // The result count is 1 regardless of how many slots were listed.
                    return 1;
                }))));

        // ---- glowing ----

        root.then(class_2170.method_9247("glowing")
                .then(class_2170.method_9244("npc", StringArgumentType.word()).suggests(NPCS)
                        .executes(ctx -> update(ctx, d -> d.glowing = !d.glowing, null))
                        .then(class_2170.method_9244("color", StringArgumentType.word()).suggests(COLORS)
                                .executes(ctx -> {
                                    // Lowercased, so "RED" and "red" are handled the same way.
                                    String value = StringArgumentType.getString(ctx, "color")
                                            .toLowerCase(Locale.ROOT);
                                    // Switching glowing off leaves glowingColor as it was, so
                                    // turning it back on with "true" brings the earlier colour
                                    // back.
                                    if (value.equals("disabled") || value.equals("false")) {
                                        return update(ctx, d -> d.glowing = false, "Glowing disabled.");
                                    }
                                    // Enables glowing without touching the stored colour.
                                    if (value.equals("true")) {
                                        return update(ctx, d -> d.glowing = true, "Glowing enabled.");
                                    }
                                    // A null result or a value failing method_543 is rejected.
                                    // This is the same filter COLORS uses for its suggestions.
                                    class_124 color = class_124.method_533(value);
                                    if (color == null || !color.method_543()) {
                                        throw error("Unknown color: " + value);
                                    }
                                    // Enables glowing and stores the colour as its method_537
                                    // name. The reply wraps that name in a tag of the same name so
                                    // the message shows in the chosen colour.
                                    return update(ctx, d -> {
                                        d.glowing = true;
                                        d.glowingColor = color.method_537();
                                    }, "Glowing enabled in <" + color.method_537() + ">"
                                            + color.method_537() + "</" + color.method_537() + ">.");
                                }))));

        // Each toggle gets a getter and a setter for one boolean field of NpcData, plus the label
        // used in its reply.
        root.then(toggle("show_in_tab", d -> d.showInTab, (d, v) -> d.showInTab = v, "Show in tab"));
        root.then(toggle("collidable", d -> d.collidable, (d, v) -> d.collidable = v, "Collidable"));
        root.then(toggle("turn_to_player", d -> d.turnToPlayer, (d, v) -> d.turnToPlayer = v, "Turn to player"));
        root.then(toggle("mirror_skin", d -> d.mirrorSkin, (d, v) -> d.mirrorSkin = v, "Mirror skin"));

        // Brigadier limits the factor to 0.0625–16 at parse time, so update never receives a value
        // outside that range.
        root.then(class_2170.method_9247("scale").then(npcArg()
                .then(class_2170.method_9244("factor", FloatArgumentType.floatArg(0.0625f, 16f))
                        .executes(ctx -> {
                            float scale = FloatArgumentType.getFloat(ctx, "factor");
                            return update(ctx, d -> d.scale = scale,
                                    "Scale set to <yellow>" + scale + "</yellow>.");
                        }))));

        root.then(class_2170.method_9247("attribute").then(npcArg()
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("attribute", StringArgumentType.word()).suggests(ATTRIBUTE_NAMES)
                                .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                                        .suggests(ATTRIBUTE_VALUES)
                                        .executes(ctx -> {
                                            // Both parts are normalised: the name is lowercased,
                                            // and the value is trimmed and lowercased, so "
                                            // Sleeping " is stored as "sleeping".
                                            String attribute = StringArgumentType.getString(ctx, "attribute")
                                                    .toLowerCase(Locale.ROOT);
                                            String value = StringArgumentType.getString(ctx, "value")
                                                    .trim().toLowerCase(Locale.ROOT);
                                            // Unknown names are rejected here because the argument
                                            // is a free word and suggestions do not restrict
                                            // input.
                                            if (!ATTRIBUTES.contains(attribute)) {
                                                throw error("Unknown attribute. Available: "
                                                        + String.join(", ", ATTRIBUTES));
                                            }
                                            // Validates by attempting class_4050.valueOf on the
                                            // upper-cased value; for example "sleeping" is checked
                                            // as "SLEEPING". What gets stored is the lowercase
                                            // string, not the enum constant.
                                            if (attribute.equals("pose")) {
                                                try {
                                                    class_4050.valueOf(value.toUpperCase(Locale.ROOT));
                                                } catch (IllegalArgumentException e) {
                                                    throw error("Unknown pose: " + value);
                                                }
                                            } else if (attribute.equals("invisible")
                                                    || attribute.equals("on_fire")) {
                                                // Exactly "true" or "false" after lowercasing; "yes"
                                                // or "1" is refused.
                                                if (!value.equals("true") && !value.equals("false")) {
                                                    throw error("Value must be true or false");
                                                }
                                            } else {
                                                // Every other attribute is delegated to
                                                // MobLooks.validate, which returns null when the
                                                // value is acceptable and an error message
                                                // otherwise.
                                                String problem = MobLooks.validate(attribute, value);
                                                if (problem != null) throw error(problem);
                                            }
                                            // Stored only after validation has passed. warnLooks
                                            // then reports a mismatch between the look and the
                                            // entity type without undoing the change.
                                            int result = update(ctx,
                                                    d -> d.attributes.put(attribute, value),
                                                    "Attribute <yellow>" + attribute + "</yellow> set to"
                                                            + " <yellow>" + value + "</yellow>.");
                                            warnLooks(ctx);
                                            return result;
                                        }))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("attribute", StringArgumentType.word()).suggests(ATTRIBUTE_NAMES)
                                .executes(ctx -> {
                                    // Lowercased to match the keys that "set" stores. Removing a
                                    // key that is not present still reports success and saves.
                                    String attribute = StringArgumentType.getString(ctx, "attribute")
                                            .toLowerCase(Locale.ROOT);
                                    return update(ctx, d -> d.attributes.remove(attribute),
                                            "Attribute <yellow>" + attribute + "</yellow> removed.");
                                })))
                .then(class_2170.method_9247("list").executes(ctx -> {
                    Npc npc = npc(ctx);
                    // With nothing set, the reply lists the available attribute names so the user
                    // knows what can be set.
                    if (npc.data().attributes.isEmpty()) {
                        return ok(ctx, "No attributes set. Available: "
                                + String.join(", ", ATTRIBUTES));
                    }
                    msg(ctx.getSource(), "Attributes of <yellow>" + npc.data().name + "</yellow>:");
                    npc.data().attributes.forEach((k, v) -> msg(ctx.getSource(),
                            " <gray>-</gray> " + k + ": <yellow>" + v + "</yellow>"));
                    return 1;
                }))));

        // ---- NBT ----

        root.then(class_2170.method_9247("nbt").then(npcArg()
                .then(class_2170.method_9244("nbt", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> class_2172.method_9265(List.of("@none", "{}"), b))
                        .executes(ctx -> {
                            // "@none" in any letter case clears the NBT by setting it to null.
                            String raw = StringArgumentType.getString(ctx, "nbt").trim();
                            if (raw.equalsIgnoreCase("@none")) {
                                return update(ctx, d -> d.nbt = null, "NBT cleared.");
                            }
                            try {
                                // Parsing is used only to validate the text. The raw string, not
                                // the parsed result, is what gets stored.
                                Compat.parseSnbt(raw);
                            } catch (CommandSyntaxException e) {
                                // The parser's message is passed through so the user can see where
                                // the SNBT went wrong.
                                throw error("Invalid NBT: " + e.getMessage());
                            }
                            // Escapes '<' only in the echoed reply, so SNBT content is not read as
                            // mini-message tags.
                            int result = update(ctx, d -> d.nbt = raw,
                                    "NBT set to <yellow>" + raw.replace("<", "\\<") + "</yellow>.");
                            warnLooks(ctx);
                            return result;
                        }))));

        // Limited to 1–256 at parse time. info() shows npc.turnDistance(), which is read from the
        // Npc rather than from this field.
        root.then(class_2170.method_9247("turn_to_player_distance").then(npcArg()
                .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 256))
                        .executes(ctx -> {
                            int dist = IntegerArgumentType.getInteger(ctx, "distance");
                            return update(ctx, d -> d.turnToPlayerDistance = dist,
                                    "Turn distance set to <yellow>" + dist + "</yellow>.");
                        }))));

        // Limited to 1–512 at parse time. info() reports the value from npc.visibilityDistance().
        root.then(class_2170.method_9247("visibility_distance").then(npcArg()
                .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 512))
                        .executes(ctx -> {
                            int dist = IntegerArgumentType.getInteger(ctx, "distance");
                            return update(ctx, d -> d.visibilityDistance = dist,
                                    "Visibility distance set to <yellow>" + dist + "</yellow>.");
                        }))));

        // ---- location ----

        root.then(class_2170.method_9247("move_here").then(npcArg()
                .executes(ctx -> {
                    // Takes world, position, yaw and pitch from the executing class_3222, so the
                    // NPC copies where it stands and which way it faces.
                    class_3222 player = ctx.getSource().method_9207();
                    return move(ctx, (class_3218) player.method_37908(), player.method_19538(),
                            player.method_36454(), player.method_36455());
                })));

        // Both forms keep the NPC's current yaw and pitch and change only its world and position.
        root.then(class_2170.method_9247("move_to").then(npcArg()
                .then(class_2170.method_9244("pos", class_2277.method_9737())
                        .executes(ctx -> {
                            Npc npc = npc(ctx);
                            // Without a world argument, the level comes from the source's
                            // method_9225.
                            return move(ctx, ctx.getSource().method_9225(), class_2277.method_9736(ctx, "pos"),
                                    npc.data().yaw, npc.data().pitch);
                        })
                        .then(class_2170.method_9244("world", class_2181.method_9288())
                                .executes(ctx -> {
                                    // The explicit world argument replaces the source's level; pos
                                    // is resolved the same way in both branches.
                                    Npc npc = npc(ctx);
                                    return move(ctx, class_2181.method_9289(ctx, "world"),
                                            class_2277.method_9736(ctx, "pos"),
                                            npc.data().yaw, npc.data().pitch);
                                })))));

        // Yaw is limited to −360..360 and pitch to −90..90 at parse time, and both are stored as
        // typed.
        root.then(class_2170.method_9247("rotate").then(npcArg()
                .then(class_2170.method_9244("yaw", FloatArgumentType.floatArg(-360, 360))
                        .then(class_2170.method_9244("pitch", FloatArgumentType.floatArg(-90, 90))
                                .executes(ctx -> {
                                    float yaw = FloatArgumentType.getFloat(ctx, "yaw");
                                    float pitch = FloatArgumentType.getFloat(ctx, "pitch");
                                    return update(ctx, d -> { d.yaw = yaw; d.pitch = pitch; },
                                            "Rotation set to <yellow>" + yaw + " " + pitch + "</yellow>.");
                                })))));

        root.then(class_2170.method_9247("center").then(npcArg()
                .executes(ctx -> update(ctx, d -> {
                    // Moves x and z to the middle of their block: 12.8 becomes 12.5, and −3.2
                    // becomes floor(−4) + 0.5 = −3.5. y is left as it is.
                    d.x = Math.floor(d.x) + 0.5;
                    d.z = Math.floor(d.z) + 0.5;
                }, "Centered on its block."))));

        // Moves the executing player to the NPC, using the NPC's stored coordinates and rotation.
        root.then(class_2170.method_9247("teleport").then(npcArg().executes(ctx -> {
            Npc npc = npc(ctx);
            class_3222 player = ctx.getSource().method_9207();
            // The level is looked up from the stored world id. A null result means that world is
            // not loaded, and the command fails instead of teleporting.
            class_3218 level = BelveDorMod.level(npc.data().world);
            if (level == null) throw error("World " + npc.data().world + " is not loaded.");
            Compat.teleport(player, level, npc.data().x, npc.data().y, npc.data().z,
                    npc.data().yaw, npc.data().pitch);
            return ok(ctx, "Teleported to <yellow>" + npc.data().name + "</yellow>.");
        })));

        // ---- misc ----

        root.then(class_2170.method_9247("interaction_cooldown").then(npcArg()
                .then(class_2170.method_9244("cooldown", StringArgumentType.word())
                        .suggests((ctx, b) -> class_2172.method_9265(
                                List.of("disabled", "1", "5", "10"), b))
                        .executes(ctx -> {
                            // Parses the cooldown by hand so that keywords and a trailing "s" are
                            // accepted: "disabled" and "off" give 0.
                            String raw = StringArgumentType.getString(ctx, "cooldown").toLowerCase(Locale.ROOT);
                            float seconds;
                            if (raw.equals("disabled") || raw.equals("off")) {
                                seconds = 0;
                            } else {
                                try {
                                    // Every 's' is removed before parsing, so "2.5s" becomes 2.5.
                                    seconds = Float.parseFloat(raw.replace("s", ""));
                                } catch (NumberFormatException e) {
                                    throw error("Cooldown must be 'disabled' or a number of seconds");
                                }
                            }
                            // Negative input is clamped to 0; for example "-3" is stored as 0 and
                            // reported as disabled.
                            float s = Math.max(0, seconds);
                            return update(ctx, d -> d.interactionCooldown = s,
                                    s == 0 ? "Interaction cooldown disabled."
                                            : "Interaction cooldown set to <yellow>" + s + "s</yellow>.");
                        }))));

        // ---- actions ----

        root.then(class_2170.method_9247("action").then(npcArg()
                .then(actionTree())));

        // Registering at the end adds the fully built tree to the dispatcher in a single call.
        dispatcher.register(root);
    }

    /**
     * {@code /npc action <npc> <trigger> ...} with the subcommands add, add_before,
     * add_after, set, remove, move_up, move_down, clear, list, execute.
     */
    private static RequiredArgumentBuilder<class_2168, String> actionTree() {
        // A plain word so that trigger(ctx) can reject unknown ids with its own message listing
        // the valid ones.
        var trigger = class_2170.method_9244("trigger", StringArgumentType.word()).suggests(TRIGGERS);

        trigger.then(class_2170.method_9247("add")
                .then(actionArgs((ctx, action) -> {
                    // Appends to the list returned by actions(ctx). applyAction saves afterwards,
                    // so the edit is persisted from that list.
                    actions(ctx).add(action);
                    return "Added <yellow>" + action + "</yellow>.";
                })));

        trigger.then(class_2170.method_9247("add_before")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
                        .then(actionArgs((ctx, action) -> {
                            // The user's 1-based index is converted by index(), which also
                            // requires the action to exist. On an empty list add_before fails, and
                            // plain add has to be used instead.
                            List<NpcAction> list = actions(ctx);
                            int i = index(ctx, list);
                            // Inserts before the chosen entry: "add_before 2" gives i = 1, and the
                            // former #2 moves to #3.
                            list.add(i, action);
                            return "Inserted <yellow>" + action + "</yellow> at #" + (i + 1) + ".";
                        }))));

        trigger.then(class_2170.method_9247("add_after")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
                        .then(actionArgs((ctx, action) -> {
                            List<NpcAction> list = actions(ctx);
                            // One past the chosen entry. With 3 actions, "add_after 3" gives i =
                            // 3, which equals the size, so list.add appends the action as #4.
                            int i = index(ctx, list) + 1;
                            list.add(i, action);
                            return "Inserted <yellow>" + action + "</yellow> at #" + (i + 1) + ".";
                        }))));

        trigger.then(class_2170.method_9247("set")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
                        .then(actionArgs((ctx, action) -> {
                            List<NpcAction> list = actions(ctx);
                            int i = index(ctx, list);
                            // Replaces in place; the list's size does not change.
                            list.set(i, action);
                            return "Action #" + (i + 1) + " set to <yellow>" + action + "</yellow>.";
                        }))));

        trigger.then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            List<NpcAction> list = actions(ctx);
                            // Saves directly here because remove does not pass through
                            // applyAction.
                            NpcAction removed = list.remove(index(ctx, list));
                            save();
                            return ok(ctx, "Removed <yellow>" + removed + "</yellow>.");
                        })));

        trigger.then(class_2170.method_9247("move_up")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            List<NpcAction> list = actions(ctx);
                            int i = index(ctx, list);
                            // The first entry is refused because there is nothing above it to swap
                            // with.
                            if (i == 0) throw error("That action is already first.");
                            // Removing and re-inserting one position earlier swaps two neighbours:
                            // [A,B,C] with index 3 gives i = 2 and becomes [A,C,B].
                            list.add(i - 1, list.remove(i));
                            save();
                            return ok(ctx, "Moved action up.");
                        })));

        trigger.then(class_2170.method_9247("move_down")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            List<NpcAction> list = actions(ctx);
                            int i = index(ctx, list);
                            // The last entry is refused because there is nothing below it to swap
                            // with.
                            if (i == list.size() - 1) throw error("That action is already last.");
                            // Index i+1 is counted after the removal: [A,B,C] with index 1 removes
                            // A to leave [B,C], then inserts at 1, giving [B,A,C].
                            list.add(i + 1, list.remove(i));
                            save();
                            return ok(ctx, "Moved action down.");
                        })));

        trigger.then(class_2170.method_9247("clear")
                .executes(ctx -> {
                    // Empties only the chosen trigger's list; the other triggers keep their
                    // actions.
                    actions(ctx).clear();
                    save();
                    return ok(ctx, "Cleared all <yellow>" + trigger(ctx).id() + "</yellow> actions.");
                }));

        trigger.then(class_2170.method_9247("list")
                .executes(ctx -> {
                    List<NpcAction> list = actions(ctx);
                    if (list.isEmpty()) {
                        return ok(ctx, "No <yellow>" + trigger(ctx).id() + "</yellow> actions.");
                    }
                    msg(ctx.getSource(), "<yellow>" + trigger(ctx).id() + "</yellow> actions of"
                            + " <yellow>" + npc(ctx).data().name + "</yellow>:");
                    for (int i = 0; i < list.size(); i++) {
                        NpcAction action = list.get(i);
                        // A fresh local per iteration, because the feedback lambda can only
                        // capture effectively final values.
                        int n = i + 1;
                        // Built as components, so action values are shown literally and not parsed
                        // as markup. A null value adds nothing after the type.
                        ctx.getSource().method_9226(() -> class_2561.method_43470(" " + n + ". ")
                                .method_27692(class_124.field_1080)
                                .method_10852(class_2561.method_43470(action.type).method_27692(class_124.field_1054))
                                .method_10852(class_2561.method_43470(action.value == null ? ""
                                        : " " + action.value).method_27692(class_124.field_1068)), false);
                    }
                    // Returns the number of actions listed as the command result.
                    return list.size();
                }));

        trigger.then(class_2170.method_9247("execute")
                .executes(ctx -> {
                    // Runs the chosen trigger's actions on the NPC for the player who ran the
                    // command.
                    class_3222 player = ctx.getSource().method_9207();
                    npc(ctx).execute(player, trigger(ctx));
                    return 1;
                }));

        return trigger;
    }

    /** The [action_type] [value] part shared by the add/set subcommands. */
    private static ArgumentBuilder<class_2168, ?> actionArgs(ActionEdit edit) {
        // Two endpoints: without a value the edit receives null, and with a value the rest of the
        // line is passed as one greedy string.
        return class_2170.method_9244("action_type", StringArgumentType.word()).suggests(ACTION_TYPES)
                .executes(ctx -> applyAction(ctx, edit, null))
                .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                        .executes(ctx -> applyAction(ctx, edit,
                                StringArgumentType.getString(ctx, "value"))));
    }

    private static int applyAction(CommandContext<class_2168> ctx, ActionEdit edit, String value)
            throws CommandSyntaxException {
        // Called first so that an unknown trigger is reported before the action type is looked at.
        trigger(ctx);
        String typeId = StringArgumentType.getString(ctx, "action_type");
        ActionType type = ActionType.byId(typeId);
        if (type == null) throw error("Unknown action type: " + typeId);
        // A missing or whitespace-only value is refused when the type requires one.
        if (type.requiresValue() && (value == null || value.isBlank())) {
            throw error("The " + type.id() + " action needs a value.");
        }
        // If the type takes no value, any value that was typed is dropped and null is stored. The
        // edit's returned message is sent only after the save.
        String message = edit.apply(ctx, new NpcAction(type, type.requiresValue() ? value : null));
        save();
        return ok(ctx, message);
    }

    /**
     * Prints the version heading and then one line per subcommand. The return value is 1.
     */
    private static int help(class_2168 src) {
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
                "reload",
        };
        // '<' is escaped so placeholders such as <name> appear as text instead of being parsed as
        // tags.
        for (String line : lines) {
            src.method_9226(() -> Text.parse(" <gray>/npc</gray> <yellow>"
                    + line.replace("<", "\\<") + "</yellow>"), false);
        }
        return 1;
    }

    private static int create(CommandContext<class_2168> ctx, String rawType)
            throws CommandSyntaxException {
        // The NPC's position, rotation, world and creator id are all taken from this class_3222.
        class_3222 player = ctx.getSource().method_9207();
        // The name is checked for format and uniqueness before the entity type is looked at.
        String name = validNewName(StringArgumentType.getString(ctx, "name"));
        String type = normalizeType(rawType);
        // Refuses ids that method_5898 cannot resolve; the default argument is "minecraft:player".
        if (class_1299.method_5898(type).isEmpty()) {
            throw error("Unknown entity type: " + type);
        }

        NpcData data = new NpcData();
        // A random id, separate from the user-facing name, which rename can change later.
        data.id = UUID.randomUUID().toString();
        data.name = name;
        data.creator = player.method_5667().toString();
        // The stored world is the id string from Compat.levelId. The teleport command later
        // resolves it again through BelveDorMod.level.
        data.world = Compat.levelId((class_3218) player.method_37908());
        data.x = player.method_23317();
        data.y = player.method_23318();
        data.z = player.method_23321();
        data.yaw = player.method_36454();
        data.pitch = player.method_36455();
        data.type = type;

        // If Compat.textures returns a property, the new NPC starts with the creator's texture
        // value and signature. Otherwise skin is left unset.
        Property own = Compat.textures(player);
        if (own != null) data.skin = new SkinData(player.method_5820(), own.value(), own.signature());

        // Added to the manager before saving, so the saved file already contains the new NPC.
        BelveDorMod.npcs().add(data);
        save();
        return ok(ctx, "Created NPC <yellow>" + name + "</yellow>. Try"
                + " <yellow>/npc displayname " + name + " \\<text></yellow> or"
                + " <yellow>/npc action " + name + " right_click add message Hi!</yellow>");
    }

    /**
     * Returns 0 for an empty list and otherwise the number of NPCs, which lets the count serve as
     * the command result.
     */
    private static int list(class_2168 src, List<Npc> npcs, String title) {
        if (npcs.isEmpty()) {
            msg(src, "There are no NPCs.");
            return 0;
        }
        msg(src, title + " <gray>(" + npcs.size() + ")</gray>:");
        // Sorted by name without regard to case, for display only; the list that was passed in is
        // left unchanged.
        for (Npc npc : npcs.stream().sorted(Comparator.comparing(n -> n.data().name.toLowerCase())).toList()) {
            NpcData d = npc.data();
            // Drops the "minecraft:" prefix from type and world and prints the coordinates to one
            // decimal place.
            msg(src, String.format(Locale.ROOT, " <gray>-</gray> <yellow>%s</yellow>"
                            + " <gray>%s, %s %.1f %.1f %.1f</gray>",
                    d.name, d.type.replace("minecraft:", ""), d.world.replace("minecraft:", ""),
                    d.x, d.y, d.z));
        }
        return npcs.size();
    }

    private static int nearby(CommandContext<class_2168> ctx, int radius)
            throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        String world = Compat.levelId((class_3218) player.method_37908());
        class_243 pos = player.method_19538();
        // NPCs are matched by equal world id and by squared distance, so no square root is taken
        // for each candidate.
        List<Npc> list = BelveDorMod.npcs().all().stream()
                .filter(n -> n.data().world.equals(world) && n.position().method_1025(pos) <= (double) radius * radius)
                .sorted(Comparator.comparingDouble(n -> n.position().method_1025(pos)))
                .toList();
        if (list.isEmpty()) return ok(ctx, "No NPCs within " + radius + " blocks.");
        msg(ctx.getSource(), "NPCs within " + radius + " blocks:");
        for (Npc npc : list) {
            msg(ctx.getSource(), String.format(Locale.ROOT, " <gray>-</gray> <yellow>%s</yellow>"
                    + " <gray>%.1f blocks away</gray>", npc.data().name, Math.sqrt(npc.position().method_1025(pos))));
        }
        return list.size();
    }

    /**
     * Prints one line per property of the NPC. The skin and tab lines appear only for player NPCs,
     * and the NBT and looks lines only when those values are present.
     */
    private static int info(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Npc npc = npc(ctx);
        NpcData d = npc.data();
        class_2168 src = ctx.getSource();
        msg(src, "Info for <yellow>" + d.name + "</yellow>:");
        line(src, "Type", d.type);
        // The display name is parsed as markup, so it shows the way it is rendered; the other
        // values go through line and appear as plain text.
        src.method_9226(() -> Text.parse(" <gray>Display name:</gray> ")
                .method_27661().method_10852(Text.parse(npc.displayNameRaw())), false);
        line(src, "Location", String.format(Locale.ROOT, "%s %.2f %.2f %.2f (%.1f / %.1f)",
                d.world, d.x, d.y, d.z, d.yaw, d.pitch));
        if (npc.isPlayer()) {
            // "@mirror" takes priority over any stored skin, then "@none" when no skin is stored,
            // otherwise the identifier with "(slim)" added when it applies.
            line(src, "Skin", d.mirrorSkin ? "@mirror" : d.skin == null ? "@none"
                    : d.skin.identifier + (d.skin.slim ? " (slim)" : ""));
            line(src, "Show in tab", String.valueOf(d.showInTab));
        }
        line(src, "Glowing", d.glowing ? d.glowingColor : "disabled");
        // The distance comes from npc.turnDistance() and is cast to int, so a fractional part is
        // truncated.
        line(src, "Turn to player", d.turnToPlayer + " (distance " + (int) npc.turnDistance() + ")");
        line(src, "Collidable", String.valueOf(d.collidable));
        line(src, "Scale", String.valueOf(d.scale));
        line(src, "Visibility distance", String.valueOf((int) npc.visibilityDistance()));
        // Zero or a negative value is shown as disabled, which matches how the cooldown command
        // reports 0.
        line(src, "Interaction cooldown", d.interactionCooldown <= 0 ? "disabled"
                : d.interactionCooldown + "s");
        line(src, "Equipment", npc.equipment().isEmpty() ? "none"
                : String.join(", ", npc.equipment().keySet().stream().map(class_1304::method_5923).toList()));
        line(src, "Attributes", d.attributes.isEmpty() ? "none" : d.attributes.toString());
        if (d.nbt != null) line(src, "NBT", d.nbt);
        if (npc.looksError() != null) line(src, "Looks problem", npc.looksError());
        // Adds up the actions of all triggers. The bracketed part lists only the non-empty
        // triggers, for example "3 (right_click: 2, left_click: 1)".
        int total = d.actions.values().stream().mapToInt(List::size).sum();
        line(src, "Actions", total + " (" + String.join(", ", d.actions.entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .map(e -> e.getKey() + ": " + e.getValue().size()).toList()) + ")");
        return 1;
    }

    // ---- skin ----

    private static int skin(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // The NPC is resolved before anything else, so an unknown name fails before any note or
        // fetch.
        Npc npc = npc(ctx);
        String input = StringArgumentType.getString(ctx, "skin").trim();
        boolean slim = false;
        // The suffix check is case-sensitive. "Notch --slim" becomes the identifier "Notch" with
        // slim set to true.
        if (input.endsWith("--slim")) {
            slim = true;
            input = input.substring(0, input.length() - "--slim".length()).trim();
        }
        // Only a note: the skin is still set on a non-player NPC.
        if (!npc.isPlayer()) {
            msg(ctx.getSource(), "<yellow>Note:</yellow> skins only show on player NPCs"
                    + " (use /npc type " + npc.data().name + " player).");
        }
        if (input.equalsIgnoreCase("@none")) {
            // Removes the stored skin and clears mirroring too, so the NPC has no skin source
            // left.
            return update(ctx, d -> { d.skin = null; d.mirrorSkin = false; }, "Skin removed.");
        }
        if (input.equalsIgnoreCase("@mirror")) {
            // Sets only the mirror flag and leaves the stored skin alone; the @none branch is what
            // clears both.
            return update(ctx, d -> d.mirrorSkin = true, "Every player now sees their own skin.");
        }
        class_2168 src = ctx.getSource();
        // A final copy of input, because the async callback can only capture effectively final
        // locals.
        String identifier = input;
        msg(src, "Fetching skin <yellow>" + identifier + "</yellow>...");
        // The fetch runs in the background; the result is applied back on the server thread.
        MinecraftServer server = src.method_9211();
        // The completion callback may run off the server thread, so it only schedules work; all
        // NPC changes, the save and the replies happen inside server.execute.
        SkinFetcher.fetch(identifier, slim).whenComplete((skin, err) -> server.execute(() -> {
            if (err != null) {
                // Where the failure wraps another exception, the cause's message is reported
                // instead of the wrapper's.
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                src.method_9213(Text.parse(PREFIX + "<red>Could not fetch skin: "
                        + cause.getMessage()));
                return;
            }
            // The NPC is looked up again by name when the fetch completes. If it no longer
            // resolves, the result is dropped without any message.
            Npc current = BelveDorMod.npcs().get(npc.data().name);
            if (current == null) return;
            current.data().skin = skin;
            // Turns mirroring off so that the fetched skin is what the NPC shows.
            current.data().mirrorSkin = false;
            current.refresh();
            save();
            msg(src, "Skin of <yellow>" + current.data().name + "</yellow> set to"
                    + " <yellow>" + identifier + "</yellow>.");
        }));
        return 1;
    }

    // ---- equipment ----

    private static int setEquipment(CommandContext<class_2168> ctx, class_1799 stack)
            throws CommandSyntaxException {
        Npc npc = npc(ctx);
        String slotName = StringArgumentType.getString(ctx, "slot");
        // Npc.slot converts the typed name, and null is reported as an unknown slot.
        class_1304 slot = Npc.slot(slotName);
        if (slot == null) throw error("Unknown slot: " + slotName);
        npc.setEquipment(slot, stack);
        npc.refresh();
        save();
        // method_7960 on the stack decides between the cleared and the set message.
        return ok(ctx, stack.method_7960()
                ? "Cleared slot <yellow>" + slot.method_5923() + "</yellow>."
                : "Set <yellow>" + slot.method_5923() + "</yellow> to <yellow>"
                        + stack.method_7964().getString() + "</yellow>.");
    }

    // ---- movement ----

    private static int move(CommandContext<class_2168> ctx, class_3218 level, class_243 pos,
                            float yaw, float pitch) throws CommandSyntaxException {
        // Writes the new world, position and rotation directly into NpcData. Unlike update, it
        // calls refresh without reload.
        Npc npc = npc(ctx);
        NpcData d = npc.data();
        d.world = Compat.levelId(level);
        d.x = pos.field_1352;
        d.y = pos.field_1351;
        d.z = pos.field_1350;
        d.yaw = yaw;
        d.pitch = pitch;
        npc.refresh();
        save();
        return ok(ctx, "Moved <yellow>" + d.name + "</yellow>.");
    }

    // ---- toggles ----

    private static LiteralArgumentBuilder<class_2168> toggle(String literal, Getter getter,
                                                            Setter setter, String label) {
        // Builds one toggle command: with no state it flips the current value, and with a state it
        // sets that value.
        return class_2170.method_9247(literal)
                .then(class_2170.method_9244("npc", StringArgumentType.word()).suggests(NPCS)
                        .executes(ctx -> {
                            // The new value is computed before update runs, so the setter and the
                            // reply see the same value, for example false becoming true.
                            boolean value = !getter.get(npc(ctx).data());
                            return update(ctx, d -> setter.set(d, value),
                                    label + ": <yellow>" + value + "</yellow>.");
                        })
                        .then(class_2170.method_9244("state", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // An explicit state is applied even when it equals the current
                                    // value, and the store is saved anyway.
                                    boolean value = BoolArgumentType.getBool(ctx, "state");
                                    return update(ctx, d -> setter.set(d, value),
                                            label + ": <yellow>" + value + "</yellow>.");
                                })));
    }

    // ---- helpers ----

    /** Applies a change to the NPC, re-renders it and saves. A null message uses the default glowing line. */
    private static int update(CommandContext<class_2168> ctx, Consumer<NpcData> change,
                              String message) throws CommandSyntaxException {
        // The steps run in a fixed order: mutate the data, reload, refresh, save, then reply. The
        // glowing default message reads the data after the change.
        Npc npc = npc(ctx);
        change.accept(npc.data());
        npc.reload();
        npc.refresh();
        save();
        // Only the no-argument glowing command passes null, which is how the flipped state ends up
        // in its reply.
        if (message == null) {
            message = "Glowing: <yellow>" + npc.data().glowing + "</yellow>.";
        }
        return ok(ctx, message);
    }

    /** Warns about looks the entity type cannot support, instead of silently accepting them. */
    private static void warnLooks(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Resolves the NPC again after update, so looksError reports on the changed data.
        String problem = npc(ctx).looksError();
        if (problem != null) msg(ctx.getSource(), "<yellow>Note:</yellow> " + problem);
    }

    /**
     * The argument has to be named "npc" because npc(ctx) reads it by that name. toggle and
     * glowing create the same argument inline.
     */
    private static RequiredArgumentBuilder<class_2168, String> npcArg() {
        return class_2170.method_9244("npc", StringArgumentType.word()).suggests(NPCS);
    }

    private static Npc npc(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "npc");
        // If the manager returns null for the name, the command fails with an error instead of
        // throwing a NullPointerException later.
        Npc npc = BelveDorMod.npcs().get(name);
        if (npc == null) throw error("No NPC named " + name + ".");
        return npc;
    }

    private static ActionTrigger trigger(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String id = StringArgumentType.getString(ctx, "trigger");
        // The ids come from ActionTrigger.byId, and the error text names the four accepted
        // triggers.
        ActionTrigger trigger = ActionTrigger.byId(id);
        if (trigger == null) {
            throw error("Unknown trigger: " + id + ". Use any_click, left_click, right_click or custom.");
        }
        return trigger;
    }

    private static List<NpcAction> actions(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // The key into NpcData's action storage is the trigger id, not the enum constant.
        return npc(ctx).data().actions(trigger(ctx).id());
    }

    private static int index(CommandContext<class_2168> ctx, List<NpcAction> list)
            throws CommandSyntaxException {
        // Turns the user's 1-based index into a list index: "4" gives i = 3, which fails on a
        // 3-action list with "There is no action #4 (3 actions)."
        int i = IntegerArgumentType.getInteger(ctx, "index") - 1;
        if (i < 0 || i >= list.size()) {
            throw error("There is no action #" + (i + 1) + " (" + list.size() + " actions).");
        }
        return i;
    }

    private static String validNewName(String name) throws CommandSyntaxException {
        // The format is checked first; after that, an existing NPC with the same name blocks the
        // new one.
        if (!VALID_NAME.matcher(name).matches()) {
            throw error("Names may only contain letters, numbers, _ and -.");
        }
        if (BelveDorMod.npcs().get(name) != null) {
            throw error("An NPC named " + name + " already exists.");
        }
        return name;
    }

    /** Adds minecraft: to entity types without a namespace. */
    private static String normalizeType(String type) {
        // Trims and lowercases, so " Zombie " becomes "minecraft:zombie", while "mymod:golem"
        // keeps its own namespace.
        type = type.trim().toLowerCase(Locale.ROOT);
        return type.contains(":") ? type : "minecraft:" + type;
    }

    /**
     * Saves the whole store, so every command that makes a change writes all NPCs.
     */
    private static void save() {
        BelveDorMod.npcs().save();
    }

    /**
     * Package-visible, so other commands in this package can reply in the same style. The text is
     * parsed inside the supplier passed to method_9226.
     */
    static void msg(class_2168 src, String miniMessage) {
        src.method_9226(() -> Text.parse(PREFIX + "<gray>" + miniMessage), false);
    }

    /**
     * Both the key and the value are plain components, so values such as SNBT or attribute maps
     * containing '<' are never read as tags.
     */
    private static void line(class_2168 src, String key, String value) {
        src.method_9226(() -> class_2561.method_43470(" " + key + ": ")
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(value).method_27692(class_124.field_1068)), false);
    }

    /**
     * Sends the message and returns 1, the result used by the single-action commands.
     */
    private static int ok(CommandContext<class_2168> ctx, String message) {
        msg(ctx.getSource(), message);
        return 1;
    }

    /**
     * Returns the exception without throwing it, which is why callers write "throw error(...)".
     * The message is shown in red.
     */
    private static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(Text.parse("<red>" + message)).create();
    }

    /**
     * The edit applied by add, add_before, add_after and set. It changes the list and returns the
     * reply text, and it may throw through index() when the index is out of range.
     */
    private interface ActionEdit {
        String apply(CommandContext<class_2168> ctx, NpcAction action)
                throws CommandSyntaxException;
    }

    /**
     * Reads one boolean field of NpcData for toggle's flip case.
     */
    private interface Getter {
        boolean get(NpcData data);
    }

    /**
     * Writes one boolean field of NpcData; it is called from inside update's change step.
     */
    private interface Setter {
        void set(NpcData data, boolean value);
    }
}
