/*
 * Builds the /npc command tree with Brigadier and registers it on the dispatcher. The commands
 * create, remove, copy, rename, list and edit NPCs that BelveDorMod.npcs() holds. Most executors
 * find their target through npc(), which reads the "npc" argument and looks the NPC up by name.
 * Most then change its NpcData through update(), which applies the change, calls reload() and
 * refresh() on the Npc and saves every NPC. Replies go through msg() and ok(), which put PREFIX
 * before a tagged string parsed by Text.parse, and failures are thrown as exceptions built by
 * error(). actionTree() and actionArgs() build the action subtree, which is attached under "action
 * <npc>".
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

/** The /npc command tree. */
public final class NpcCommand {

    /**
     * Tagged header that msg() and the skin-fetch error path put in front of each message before
     * Text.parse turns the string into a component.
     */
    private static final String PREFIX = "<gradient:#ff9c00:#ffd000>NPCs</gradient> <dark_gray>»</dark_gray> ";
    /**
     * The whole string must be 1 to 64 ASCII letters, digits, underscores or hyphens: "guard_01"
     * passes, while "guard.01" or a 65-character name fails. validNewName applies it to names
     * given to create, copy and rename.
     */
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_\\-]{1,64}$");
    /**
     * Names that attribute set accepts: the three handled in this class first, then those in
     * MobLooks.ATTRIBUTES. Stream.toList gives an unmodifiable list, and its order is the order
     * used in suggestions and in the "Available:" error texts.
     */
    private static final List<String> ATTRIBUTES = Stream
            .concat(Stream.of("pose", "invisible", "on_fire"), MobLooks.ATTRIBUTES.stream()).toList();

    // --- suggestions --------------------------------------------------------

    private static final SuggestionProvider<class_2168> NPCS = (ctx, b) -> class_2172
            .method_9264(BelveDorMod.npcs().all().stream().map(npc -> npc.data().name), b);
    /**
     * Suggests every id in the class_7923.field_41177 registry, read as class_1299 values, with
     * the "minecraft:" namespace removed. Ids from other namespaces keep their prefix, and
     * normalizeType adds the default namespace back when a bare id is submitted.
     */
    private static final SuggestionProvider<class_2168> TYPES = (ctx, b) -> {
        List<String> ids = new ArrayList<>();
        for (class_1299<?> type : class_7923.field_41177) {
            // replace strips every occurrence of the prefix, so an id printed as "minecraft:pig"
            // is offered as "pig".
            ids.add(class_7923.field_41177.method_10221(type).toString().replace("minecraft:", ""));
        }
        return class_2172.method_9265(ids, b);
    };
    /**
     * Offers the id() of each ActionTrigger constant, and trigger() later resolves the typed word
     * with ActionTrigger.byId.
     */
    private static final SuggestionProvider<class_2168> TRIGGERS = (ctx, b) -> class_2172
            .method_9264(Arrays.stream(ActionTrigger.values()).map(ActionTrigger::id), b);
    /**
     * Offers the id() of each ActionType constant, which applyAction resolves back with
     * ActionType.byId.
     */
    private static final SuggestionProvider<class_2168> ACTION_TYPES = (ctx, b) -> class_2172
            .method_9264(Arrays.stream(ActionType.values()).map(ActionType::id), b);
    /**
     * Offers the method_5923 name of each class_1304 constant, the same text that equipment list
     * prints; setEquipment turns the typed word back into a slot through Npc.slot.
     */
    private static final SuggestionProvider<class_2168> SLOTS = (ctx, b) -> class_2172
            .method_9264(Arrays.stream(class_1304.values()).map(class_1304::method_5923), b);
    /**
     * Starts with the two switch words that the glowing executor checks first, then adds the
     * method_537 name of each class_124 constant for which method_543 is true. The executor
     * rejects constants that fail the same method_543 test, so every colour offered here is
     * accepted; "false" is accepted too but is not offered.
     */
    private static final SuggestionProvider<class_2168> COLORS = (ctx, b) -> {
        List<String> list = new ArrayList<>(List.of("disabled", "true"));
        for (class_124 f : class_124.values()) {
            if (f.method_543()) list.add(f.method_537());
        }
        return class_2172.method_9265(list, b);
    };
    // Suggest every available attribute name.
    private static final SuggestionProvider<class_2168> ATTRIBUTE_NAMES = (ctx, b) ->
            class_2172.method_9265(ATTRIBUTES, b);
    // Once the attribute name is known, suggest values for it.
    private static final SuggestionProvider<class_2168> ATTRIBUTE_VALUES = (ctx, b) -> {
        // Suggestions for the value node run only after the attribute word before it has been
        // parsed, so this read finds the argument in the context.
        String attr = StringArgumentType.getString(ctx, "attribute");
        // Chooses the value list by attribute name. Any name without its own case, including
        // invisible and on_fire, falls to the true/false default.
        return switch (attr) {
            // Lower-cases each class_4050 constant name, so FOO_BAR is offered as foo_bar; the
            // executor upper-cases the value again before calling class_4050.valueOf.
            case "pose" -> class_2172.method_9264(
                    Arrays.stream(class_4050.values())
                            .map(p -> p.name().toLowerCase(Locale.ROOT)), b);
            // Keys of the class_7923.field_41195 registry, with the namespace stripped in the same
            // way as TYPES.
            case "profession" -> class_2172.method_9264(
                    class_7923.field_41195.method_10235().stream()
                            .map(k -> k.toString().replace("minecraft:", "")), b);
            // Keys of the class_7923.field_41194 registry, stripped of "minecraft:" in the same
            // way.
            case "villager_type" -> class_2172.method_9264(
                    class_7923.field_41194.method_10235().stream()
                            .map(k -> k.toString().replace("minecraft:", "")), b);
            // Variant values come from MobLooks.VARIANT_SUGGESTIONS as given; they are checked on
            // execution by MobLooks.validate, not here.
            case "variant" -> class_2172.method_9265(MobLooks.VARIANT_SUGGESTIONS, b);
            // Offers the method_7792 text of each class_1767 constant.
            case "color" -> class_2172.method_9264(
                    Arrays.stream(class_1767.values())
                            .map(class_1767::method_7792), b);
            // These four values are only suggestions; MobLooks.validate decides which sizes the
            // executor accepts.
            case "size" -> class_2172.method_9265(List.of("1", "2", "3", "4"), b);
            default -> class_2172.method_9265(List.of("true", "false"), b);
        };
    };
    /**
     * Starts with the two keywords that the skin executor handles itself, then adds the
     * method_5820 name of each entry in the server's method_3760().method_14571() list. The
     * argument is greedy, so other text, such as a URL or a trailing --slim, can still be typed.
     */
    private static final SuggestionProvider<class_2168> SKINS = (ctx, b) -> {
        List<String> list = new ArrayList<>(List.of("@none", "@mirror"));
        for (class_3222 p : ctx.getSource().method_9211().method_3760().method_14571()) {
            list.add(p.method_5820());
        }
        return class_2172.method_9265(list, b);
    };

    /**
     * Only static members; the private constructor prevents instances.
     */
    private NpcCommand() {}

    /**
     * Builds the whole tree on one root literal and registers it once at the end. registries is
     * used only by the item argument of equipment set.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher,
                                class_7157 registries) {
        // Brigadier does not descend into children whose parent fails requires, so every
        // subcommand needs Permissions.check on "npc.command" at level 2. Running bare /npc prints
        // the help list.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("npc")
                .requires(src -> Permissions.check(src, "npc.command", 2))
                .executes(ctx -> help(ctx.getSource()));

        // Same output as bare /npc.
        root.then(class_2170.method_9247("help").executes(ctx -> help(ctx.getSource())));
        // Reports BelveDorMod.VERSION and BelveDorMod.MINECRAFT in one line.
        root.then(class_2170.method_9247("version").executes(ctx ->
                ok(ctx, "NPCs Fabric <yellow>" + BelveDorMod.VERSION + "</yellow> on Minecraft <yellow>" + BelveDorMod.MINECRAFT + "</yellow>")));

        // Also needs the "npc.command.admin" node. It saves every NPC and reports how many
        // npcs().all() holds.
        root.then(class_2170.method_9247("save").requires(s -> Permissions.check(s, "npc.command.admin", 2))
                .executes(ctx -> { BelveDorMod.npcs().save(); return ok(ctx, "Saved "
                        + BelveDorMod.npcs().all().size() + " NPCs."); }));
        // BelveDorMod.reload() runs first, so the NPC and hologram counts in the reply are the
        // ones after reloading.
        root.then(class_2170.method_9247("reload").requires(s -> Permissions.check(s, "npc.command.admin", 2))
                .executes(ctx -> { BelveDorMod.reload(); return ok(ctx, "Reloaded config, "
                        + BelveDorMod.npcs().all().size() + " NPCs and "
                        + BelveDorMod.holograms().all().size() + " holograms."); }));

        // --- create --------------------------------------------------------
        root.then(class_2170.method_9247("create")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(ctx -> create(ctx, "minecraft:player"))
                        .then(class_2170.method_9244("type", StringArgumentType.greedyString())
                                .suggests(TYPES)
                                .executes(ctx -> create(ctx, StringArgumentType.getString(ctx, "type"))))));

        // --- remove / copy / rename ---------------------------------------
        root.then(class_2170.method_9247("remove").then(npcArg().executes(ctx -> {
            // npc() throws when the name is unknown, so nothing is removed in that case.
            Npc npc = npc(ctx);
            // The removed Npc object is still used afterwards, but only to read its name for the
            // reply.
            BelveDorMod.npcs().remove(npc);
            // Saves right away, so the removal also reaches storage.
            save();
            return ok(ctx, "Removed NPC <yellow>" + npc.data().name + "</yellow>.");
        })));
        root.then(class_2170.method_9247("copy").then(npcArg().then(class_2170.method_9244("new_name", StringArgumentType.word())
                .executes(ctx -> {
                    // The source NPC must exist before the new name is checked.
                    Npc npc = npc(ctx);
                    // Throws before anything is copied if the name breaks VALID_NAME or another
                    // NPC already has it.
                    String name = validNewName(StringArgumentType.getString(ctx, "new_name"));
                    // Makes a deep copy by writing the NpcData to JSON with BelveDorMod.GSON and
                    // reading it back. The copy gets its own actions, attributes and equipment
                    // collections instead of sharing the source's, and only fields that Gson
                    // serialises come across.
                    NpcData copy = BelveDorMod.GSON.fromJson(
                            BelveDorMod.GSON.toJson(npc.data()), NpcData.class);
                    // Every other field came from the source unchanged, so the copy gets a fresh
                    // random id of its own.
                    copy.id = UUID.randomUUID().toString();
                    copy.name = name;
                    // When the source's displayName is null, the copy shows the source's name. For
                    // example, copying "guard" to "guard2" gives guard2 the display name "guard".
                    // A non-null displayName already came across in the JSON.
                    if (npc.data().displayName == null) copy.displayName = npc.data().name;
                    // Added to the manager first and saved afterwards, so the save includes the
                    // copy.
                    BelveDorMod.npcs().add(copy);
                    save();
                    return ok(ctx, "Copied <yellow>" + npc.data().name + "</yellow> to <yellow>"
                            + name + "</yellow>.");
                }))));
        root.then(class_2170.method_9247("rename").then(npcArg().then(class_2170.method_9244("new_name", StringArgumentType.word())
                .executes(ctx -> {
                    Npc npc = npc(ctx);
                    // The old name is read before the rename, because the reply needs it
                    // afterwards.
                    String old = npc.data().name;
                    // The same rules as create apply, so renaming to a name that is already taken
                    // throws before any change.
                    String name = validNewName(StringArgumentType.getString(ctx, "new_name"));
                    // The rename goes through npcs().rename instead of setting data.name directly,
                    // and refresh() is then called on the same Npc object.
                    BelveDorMod.npcs().rename(npc, name);
                    npc.refresh();
                    save();
                    return ok(ctx, "Renamed <yellow>" + old + "</yellow> to <yellow>" + name + "</yellow>.");
                }))));

        // --- list / nearby / info -----------------------------------------
        root.then(class_2170.method_9247("list").executes(ctx -> list(ctx.getSource(),
                        BelveDorMod.npcs().all().stream().toList(), "All NPCs"))
                .then(class_2170.method_9244("type", StringArgumentType.word()).suggests(TYPES)
                        .executes(ctx -> {
                            // Stored types are full ids, so the argument is normalised before
                            // comparing: "zombie" becomes "minecraft:zombie" and matches NPCs
                            // created as that type.
                            String type = normalizeType(StringArgumentType.getString(ctx, "type"));
                            return list(ctx.getSource(), BelveDorMod.npcs().all().stream()
                                    .filter(n -> n.data().type.equals(type)).toList(),
                                    "NPCs of type " + type);
                        })));
        // Without an argument the radius is 20 blocks; the argument form accepts integers from 1
        // up.
        root.then(class_2170.method_9247("nearby").executes(ctx -> nearby(ctx, 20))
                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1))
                        .executes(ctx -> nearby(ctx, IntegerArgumentType.getInteger(ctx, "radius")))));
        // info reads state only; it changes and saves nothing.
        root.then(class_2170.method_9247("info").then(npcArg().executes(NpcCommand::info)));

        // --- type / displayname / skin -------------------------------------
        root.then(class_2170.method_9247("type").then(npcArg()
                .then(class_2170.method_9244("type", StringArgumentType.greedyString()).suggests(TYPES)
                        .executes(ctx -> {
                            // Normalised in the same way as create, so "Zombie" and
                            // "minecraft:zombie" store the same type.
                            String type = normalizeType(StringArgumentType.getString(ctx, "type"));
                            // An empty result from class_1299.method_5898 means the id does not
                            // resolve, and the command fails before NpcData is touched.
                            if (class_1299.method_5898(type).isEmpty()) {
                                throw error("Unknown entity type: " + type);
                            }
                            // update reloads and refreshes the NPC, so the new type applies right
                            // away, and then saves it.
                            return update(ctx, data -> data.type = type, "Type set to <yellow>" + type + "</yellow>.");
                        }))));

        // Greedy argument, so the display name may contain spaces and tags.
        root.then(class_2170.method_9247("displayname").then(npcArg()
                .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> class_2172.method_9265(List.of("@none"), b))
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            // "@none" matches in any letter case. It stores the string "<empty>"
                            // rather than null, and the reply below also checks for that string to
                            // report the name as hidden.
                            String value = name.equalsIgnoreCase("@none") ? "<empty>" : name;
                            // Other text goes into the reply as given, followed by <reset><gray>,
                            // so tags from the user's text do not style the closing period.
                            return update(ctx, data -> data.displayName = value,
                                    value.equals("<empty>") ? "Display name hidden."
                                            : "Display name set to " + value + "<reset><gray>.");
                        }))));

        // The skin argument is greedy so that an optional "--slim" can follow the name or URL;
        // skin() separates the two.
        root.then(class_2170.method_9247("skin").then(npcArg()
                .then(class_2170.method_9244("skin", StringArgumentType.greedyString()).suggests(SKINS)
                        .executes(NpcCommand::skin))));

        // --- equipment ------------------------------------------------------
        root.then(class_2170.method_9247("equipment").then(npcArg()
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("slot", StringArgumentType.word()).suggests(SLOTS)
                                .then(class_2170.method_9247("hand").executes(ctx -> setEquipment(ctx,
                                        ctx.getSource().method_9207().method_6047().method_7972())))
                                .then(class_2170.method_9247("air").executes(ctx -> setEquipment(ctx, class_1799.field_8037)))
                                .then(class_2170.method_9244("item", class_2287.method_9776(registries))
                                        .executes(ctx -> setEquipment(ctx,
                                                class_2287.method_9777(ctx, "item").method_9781(1, false))))))
                .then(class_2170.method_9247("clear").executes(ctx -> {
                    // Clears the map stored in NpcData before reload() and refresh(), so both work
                    // from the emptied data. This is the same sequence as update() but with a
                    // custom reply.
                    Npc npc = npc(ctx);
                    npc.data().equipment.clear();
                    npc.reload();
                    npc.refresh();
                    // Saves after refreshing, the same order used in update().
                    save();
                    return ok(ctx, "Cleared the equipment of <yellow>" + npc.data().name + "</yellow>.");
                }))
                .then(class_2170.method_9247("list").executes(ctx -> {
                    // The list comes from npc.equipment(), the Npc's own map, and not from
                    // data().equipment.
                    Npc npc = npc(ctx);
                    if (npc.equipment().isEmpty()) {
                        // An empty map gets a single reply and returns 1.
                        return ok(ctx, "<yellow>" + npc.data().name + "</yellow> has no equipment.");
                    }
                    // Prints a header, then one line per slot.
                    msg(ctx.getSource(), "Equipment of <yellow>" + npc.data().name + "</yellow>:");
                    // Each entry goes out as its own line: the slot's method_5923 name in one
                    // colour, then the stack's method_7964 component, passed through method_27661
                    // and styled in another.
                    npc.equipment().forEach((slot, stack) ->
                            ctx.getSource().method_9226(() -> class_2561
                                    .method_43470(" - " + slot.method_5923() + ": ").method_27692(class_124.field_1080)
                                    .method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1068)), false));
                    // Returns 1, whatever the number of slots printed.
                    return 1;
                }))));

        // --- simple toggles -------------------------------------------------
        root.then(class_2170.method_9247("glowing").then(npcArg()
                .executes(ctx -> update(ctx, data -> data.glowing = !data.glowing, null))
                .then(class_2170.method_9244("color", StringArgumentType.word()).suggests(COLORS)
                        .executes(ctx -> {
                            // Lower-cased, so "RED" and "Disabled" work as well.
                            String value = StringArgumentType.getString(ctx, "color").toLowerCase(Locale.ROOT);
                            // "disabled" and "false" turn glowing off and leave glowingColor as it
                            // was.
                            if (value.equals("disabled") || value.equals("false")) {
                                return update(ctx, data -> data.glowing = false, "Glowing disabled.");
                            }
                            // "true" turns glowing on and keeps the glowingColor stored earlier.
                            if (value.equals("true")) {
                                return update(ctx, data -> data.glowing = true, "Glowing enabled.");
                            }
                            // Any other word must resolve through class_124.method_533.
                            class_124 color = class_124.method_533(value);
                            // A null result or a constant that fails method_543, the same test
                            // COLORS uses, is rejected before any data changes.
                            if (color == null || !color.method_543()) {
                                throw error("Unknown color: " + value);
                            }
                            // Both fields are set in one update, so a single refresh and save see
                            // them together. The reply wraps the colour name in a tag of the same
                            // name, for example "<red>red</red>".
                            return update(ctx, data -> { data.glowing = true; data.glowingColor = color.method_537(); },
                                    "Glowing enabled in <" + color.method_537() + ">" + color.method_537()
                                            + "</" + color.method_537() + ">.");
                        }))));

        // Each toggle builds "<literal> <npc> [state]". Without a state it flips the current
        // boolean, and with one it sets that value. The two lambdas read and write a single
        // NpcData field.
        root.then(toggle("show_in_tab", d -> d.showInTab, (d, v) -> d.showInTab = v, "Show in tab"));
        root.then(toggle("collidable", d -> d.collidable, (d, v) -> d.collidable = v, "Collidable"));
        root.then(toggle("turn_to_player", d -> d.turnToPlayer, (d, v) -> d.turnToPlayer = v, "Turn to player"));
        root.then(toggle("mirror_skin", d -> d.mirrorSkin, (d, v) -> d.mirrorSkin = v, "Mirror skin"));

        // FloatArgumentType limits the factor to 0.0625–16 while parsing, so values out of range
        // fail before the executor runs.
        root.then(class_2170.method_9247("scale").then(npcArg()
                .then(class_2170.method_9244("factor", FloatArgumentType.floatArg(0.0625F, 16F))
                        .executes(ctx -> {
                            // Stored as parsed; 0.5 halves the size that scale 1 gives.
                            float scale = FloatArgumentType.getFloat(ctx, "factor");
                            return update(ctx, d -> d.scale = scale,
                                    "Scale set to <yellow>" + scale + "</yellow>.");
                        }))));

        // --- attribute ------------------------------------------------------
        root.then(class_2170.method_9247("attribute").then(npcArg()
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("attribute", StringArgumentType.word()).suggests(ATTRIBUTE_NAMES)
                                .then(class_2170.method_9244("value", StringArgumentType.greedyString()).suggests(ATTRIBUTE_VALUES)
                                        .executes(ctx -> {
                            // The name is lower-cased before the ATTRIBUTES check, so "Pose" is
                            // stored under "pose".
                            String attr = StringArgumentType.getString(ctx, "attribute").toLowerCase(Locale.ROOT);
                            // The value is trimmed and lower-cased, so " Sitting " and "sitting"
                            // store the same string.
                            String value = StringArgumentType.getString(ctx, "value").trim().toLowerCase(Locale.ROOT);
                            // Any name outside ATTRIBUTES fails, and the error lists every
                            // accepted name.
                            if (!ATTRIBUTES.contains(attr)) {
                                throw error("Unknown attribute. Available: " + String.join(", ", ATTRIBUTES));
                            }
                            // Pose and the boolean attributes are checked here; the rest by MobLooks.
                            if (attr.equals("pose")) {
                                try {
                                    // Only checks that the upper-cased value names a class_4050
                                    // constant; the lower-case text is what gets stored.
                                    class_4050.valueOf(value.toUpperCase(Locale.ROOT));
                                } catch (IllegalArgumentException e) {
                                    // valueOf throws IllegalArgumentException for an unknown name,
                                    // and that is turned into a command error here.
                                    throw error("Unknown pose: " + value);
                                }
                            } else if (attr.equals("invisible") || attr.equals("on_fire")) {
                                // Accepts only the exact words true or false after lower-casing;
                                // "yes" or "1" fail.
                                if (!value.equals("true") && !value.equals("false")) {
                                    throw error("Value must be true or false");
                                }
                            } else {
                                // MobLooks.validate returns null for an accepted value; any other
                                // result is the error text shown to the sender.
                                String problem = MobLooks.validate(attr, value);
                                if (problem != null) throw error(problem);
                            }
                            // put replaces any earlier value, so each attribute name has at most
                            // one entry. The result is kept so that warnLooks can run after the
                            // reply.
                            int result = update(ctx, d -> d.attributes.put(attr, value),
                                    "Attribute <yellow>" + attr + "</yellow> set to <yellow>"
                                            + value + "</yellow>.");
                            // Runs after update, so it reads looksError from the NPC after the
                            // change was applied. It only adds a note, and the command still
                            // succeeds.
                            warnLooks(ctx);
                            return result;
                        }))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("attribute", StringArgumentType.word()).suggests(ATTRIBUTE_NAMES)
                                .executes(ctx -> {
                            // The name is not checked against ATTRIBUTES. Removing a name that is
                            // not set leaves the map unchanged but still reloads, saves and
                            // reports the removal.
                            String attr = StringArgumentType.getString(ctx, "attribute").toLowerCase(Locale.ROOT);
                            // Goes through update, so the NPC reloads without the attribute.
                            return update(ctx, d -> d.attributes.remove(attr),
                                    "Attribute <yellow>" + attr + "</yellow> removed.");
                        })))
                .then(class_2170.method_9247("list").executes(ctx -> {
                    // Reads attributes straight from NpcData, not from the Npc.
                    Npc npc = npc(ctx);
                    // With nothing set, the reply lists the available names instead.
                    if (npc.data().attributes.isEmpty()) {
                        return ok(ctx, "No attributes set. Available: "
                                + String.join(", ", ATTRIBUTES));
                    }
                    msg(ctx.getSource(), "Attributes of <yellow>" + npc.data().name + "</yellow>:");
                    // One line per entry, in the map's own iteration order.
                    npc.data().attributes.forEach((k, v) -> msg(ctx.getSource(),
                            " <gray>-</gray> " + k + ": <yellow>" + v + "</yellow>"));
                    return 1;
                }))));

        // --- nbt ------------------------------------------------------------
        root.then(class_2170.method_9247("nbt").then(npcArg()
                .then(class_2170.method_9244("nbt", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> class_2172.method_9265(List.of("@none", "{}"), b))
                        .executes(ctx -> {
                            // Trimmed, so "@none" and the SNBT are compared and stored without
                            // surrounding spaces.
                            String raw = StringArgumentType.getString(ctx, "nbt").trim();
                            // "@none" in any letter case clears the field to null instead of
                            // storing text.
                            if (raw.equalsIgnoreCase("@none")) {
                                return update(ctx, d -> d.nbt = null, "NBT cleared.");
                            }
                            try {
                                // The text is parsed only to check it. On success the trimmed
                                // original string, not the parsed value, is stored.
                                Compat.parseSnbt(raw);
                            } catch (CommandSyntaxException e) {
                                // The parser's message is passed on, so the sender sees where the
                                // SNBT failed.
                                throw error("Invalid NBT: " + e.getMessage());
                            }
                            // The echo escapes every '<' so that Text.parse does not read any part
                            // of the SNBT as a tag.
                            int result = update(ctx, d -> d.nbt = raw,
                                    "NBT set to <yellow>" + raw.replace("<", "\\<") + "</yellow>.");
                            // As with attributes, a looks problem caused by the new NBT is
                            // reported as a note after the reply.
                            warnLooks(ctx);
                            return result;
                        }))));

        // --- distances ------------------------------------------------------
        root.then(class_2170.method_9247("turn_to_player_distance").then(npcArg()
                .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 256))
                        .executes(ctx -> {
                            // The argument type limits the value to 1–256 blocks while parsing.
                            int dist = IntegerArgumentType.getInteger(ctx, "distance");
                            return update(ctx, d -> d.turnToPlayerDistance = dist,
                                    "Turn distance set to <yellow>" + dist + "</yellow>.");
                        }))));
        root.then(class_2170.method_9247("visibility_distance").then(npcArg()
                .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 512))
                        .executes(ctx -> {
                            // The argument type limits the value to 1–512 blocks while parsing.
                            int dist = IntegerArgumentType.getInteger(ctx, "distance");
                            return update(ctx, d -> d.visibilityDistance = dist,
                                    "Visibility distance set to <yellow>" + dist + "</yellow>.");
                        }))));

        // --- movement -------------------------------------------------------
        root.then(class_2170.method_9247("move_here").then(npcArg().executes(ctx -> {
            // The player is taken from the command source, so the NPC follows that player.
            class_3222 player = ctx.getSource().method_9207();
            // Takes the player's method_51469 level, method_73189 position and
            // method_36454/method_36455 angles, so the NPC also adopts the player's facing.
            return move(ctx, player.method_51469(), player.method_73189(), player.method_36454(), player.method_36455());
        })));
        // The position argument is required and the world argument is optional.
        root.then(class_2170.method_9247("move_to").then(npcArg()
                .then(class_2170.method_9244("pos", class_2277.method_9737())
                        .executes(ctx -> {
                            // Keeps the NPC's stored yaw and pitch. With no world argument, the
                            // level is the source's method_9225 level.
                            Npc npc = npc(ctx);
                            return move(ctx, ctx.getSource().method_9225(), class_2277.method_9736(ctx, "pos"),
                                    npc.data().yaw, npc.data().pitch);
                        })
                        .then(class_2170.method_9244("world", class_2181.method_9288())
                                .executes(ctx -> {
                                    // With a world argument, the NPC moves to that level at the
                                    // given position.
                                    Npc npc = npc(ctx);
                                    return move(ctx, class_2181.method_9289(ctx, "world"),
                                            class_2277.method_9736(ctx, "pos"), npc.data().yaw, npc.data().pitch);
                                })))));
        // Takes yaw first, then pitch.
        root.then(class_2170.method_9247("rotate").then(npcArg()
                .then(class_2170.method_9244("yaw", FloatArgumentType.floatArg(-360, 360))
                        .then(class_2170.method_9244("pitch", FloatArgumentType.floatArg(-90, 90))
                                .executes(ctx -> {
                                    // The argument types limit yaw to -360..360 and pitch to
                                    // -90..90. Both are stored as given without wrapping, so 270
                                    // stays 270.
                                    float yaw = FloatArgumentType.getFloat(ctx, "yaw");
                                    float pitch = FloatArgumentType.getFloat(ctx, "pitch");
                                    return update(ctx, d -> { d.yaw = yaw; d.pitch = pitch; },
                                            "Rotation set to <yellow>" + yaw + " " + pitch + "</yellow>.");
                                })))));
        // Moves x and z to the centre of the block: x = 12.8 gives floor 12 + 0.5 = 12.5, and x =
        // -3.2 gives -4 + 0.5 = -3.5. y stays as it is.
        root.then(class_2170.method_9247("center").then(npcArg()
                .executes(ctx -> update(ctx, d -> { d.x = Math.floor(d.x) + 0.5; d.z = Math.floor(d.z) + 0.5; },
                        "Centered on its block."))));
        // Moves the command's player to the NPC; the NPC's data is not changed and nothing is
        // saved.
        root.then(class_2170.method_9247("teleport").then(npcArg().executes(ctx -> {
            Npc npc = npc(ctx);
            class_3222 player = ctx.getSource().method_9207();
            // BelveDorMod.level looks the level up by the stored world id. A null result fails the
            // command instead of teleporting.
            class_3218 level = BelveDorMod.level(npc.data().world);
            if (level == null) {
                throw error("World " + npc.data().world + " is not loaded.");
            }
            // Uses the NPC's stored position and rotation, so the player ends up facing the NPC's
            // direction.
            Compat.teleport(player, level, npc.data().x, npc.data().y, npc.data().z,
                    npc.data().yaw, npc.data().pitch);
            return ok(ctx, "Teleported to <yellow>" + npc.data().name + "</yellow>.");
        })));

        // --- cooldown -------------------------------------------------------
        root.then(class_2170.method_9247("interaction_cooldown").then(npcArg()
                .then(class_2170.method_9244("cooldown", StringArgumentType.word())
                        .suggests((ctx, b) -> class_2172.method_9265(List.of("disabled", "1", "5", "10"), b))
                        .executes(ctx -> {
                            // Lower-cased, so "OFF" and "5S" are accepted as well.
                            String raw = StringArgumentType.getString(ctx, "cooldown").toLowerCase(Locale.ROOT);
                            float seconds;
                            // "disabled" and "off" both mean a cooldown of 0 seconds.
                            if (raw.equals("disabled") || raw.equals("off")) {
                                seconds = 0F;
                            } else {
                                try {
                                    // Every 's' is removed before parsing, so "5s" and "5" both
                                    // give 5.0 and "2.5s" gives 2.5.
                                    seconds = Float.parseFloat(raw.replace("s", ""));
                                } catch (NumberFormatException e) {
                                    // Text that is still not a float after stripping fails with
                                    // this message.
                                    throw error("Cooldown must be 'disabled' or a number of seconds");
                                }
                            }
                            // Negative numbers are raised to 0, which turns the cooldown off: "-3"
                            // becomes 0, and the reply says the cooldown is disabled.
                            float s = Math.max(0F, seconds);
                            // The reply depends on the value after clamping, not on the raw text.
                            return update(ctx, d -> d.interactionCooldown = s,
                                    s == 0F ? "Interaction cooldown disabled."
                                            : "Interaction cooldown set to <yellow>" + s + "s</yellow>.");
                        }))));

        // --- actions ---------------------------------------------------------
        root.then(class_2170.method_9247("action").then(npcArg().then(actionTree())));

        // Registered once, after every child has been attached to the root.
        dispatcher.register(root);
    }

    // --- action command tree ------------------------------------------------

    private static RequiredArgumentBuilder<class_2168, String> actionTree() {
        // Every action subcommand hangs off one trigger word. Each executor resolves the trigger
        // itself through trigger(), so an unknown trigger is reported when the command runs, not
        // while it is parsed.
        RequiredArgumentBuilder<class_2168, String> trigger =
                class_2170.method_9244("trigger", StringArgumentType.word()).suggests(TRIGGERS);

        // add appends to the end of the trigger's list. Edits are made on the list that
        // NpcData.actions returns, and applyAction saves afterwards.
        trigger.then(class_2170.method_9247("add").then(actionArgs((ctx, action) -> {
            actions(ctx).add(action);
            return "Added <yellow>" + action + "</yellow>.";
        })));
        // The index is 1-based and counts existing actions.
        trigger.then(class_2170.method_9247("add_before")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).then(actionArgs((ctx, action) -> {
                    List<NpcAction> list = actions(ctx);
                    // index() checks the position and converts it, and the new action takes that
                    // slot while the old one moves down. With 3 actions, add_before 2 inserts at
                    // list index 1 and reports #2.
                    int i = index(ctx, list);
                    list.add(i, action);
                    return "Inserted <yellow>" + action + "</yellow> at #" + (i + 1) + ".";
                }))));
        // Same index rules as add_before, but the new action goes after the chosen one.
        trigger.then(class_2170.method_9247("add_after")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).then(actionArgs((ctx, action) -> {
                    List<NpcAction> list = actions(ctx);
                    // The index is checked against the existing actions, then one is added.
                    // add_after 3 on a 3-item list gives i = 3, which appends at the end and
                    // reports #4.
                    int i = index(ctx, list) + 1;
                    list.add(i, action);
                    return "Inserted <yellow>" + action + "</yellow> at #" + (i + 1) + ".";
                }))));
        // Replaces an existing action in place; the list size does not change.
        trigger.then(class_2170.method_9247("set")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).then(actionArgs((ctx, action) -> {
                    List<NpcAction> list = actions(ctx);
                    int i = index(ctx, list);
                    // set replaces the element at i, which index() has already shown to exist.
                    list.set(i, action);
                    return "Action #" + (i + 1) + " set to <yellow>" + action + "</yellow>.";
                }))));
        // Bypasses applyAction, so this executor saves on its own.
        trigger.then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).executes(ctx -> {
                    List<NpcAction> list = actions(ctx);
                    // List.remove(int) returns the removed action, which the reply prints.
                    NpcAction removed = list.remove(index(ctx, list));
                    save();
                    return ok(ctx, "Removed <yellow>" + removed + "</yellow>.");
                })));
        // Fails on the first action, because there is nothing above it.
        trigger.then(class_2170.method_9247("move_up")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).executes(ctx -> {
                    List<NpcAction> list = actions(ctx);
                    int i = index(ctx, list);
                    if (i == 0) throw error("That action is already first.");
                    // Swaps with the previous element. For [a, b, c] with index 2, b is removed
                    // and reinserted at 0, giving [b, a, c].
                    list.add(i - 1, list.remove(i));
                    save();
                    return ok(ctx, "Moved action up.");
                })));
        // Fails on the last action, because there is nothing below it.
        trigger.then(class_2170.method_9247("move_down")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1)).executes(ctx -> {
                    List<NpcAction> list = actions(ctx);
                    int i = index(ctx, list);
                    if (i == list.size() - 1) throw error("That action is already last.");
                    // For [a, b, c] with index 2 (i = 1), b is removed and re-added at 2, giving
                    // [a, c, b]. The check for the last element keeps i + 1 within the size of the
                    // shortened list.
                    list.add(i + 1, list.remove(i));
                    save();
                    return ok(ctx, "Moved action down.");
                })));
        // Empties only the list of this trigger; other triggers keep their actions.
        trigger.then(class_2170.method_9247("clear").executes(ctx -> {
            actions(ctx).clear();
            save();
            return ok(ctx, "Cleared all <yellow>" + trigger(ctx).id() + "</yellow> actions.");
        }));
        // Returns the number of actions as the command result, or 1 from ok when the list is
        // empty.
        trigger.then(class_2170.method_9247("list").executes(ctx -> {
            List<NpcAction> list = actions(ctx);
            if (list.isEmpty()) {
                return ok(ctx, "No <yellow>" + trigger(ctx).id() + "</yellow> actions.");
            }
            msg(ctx.getSource(), "<yellow>" + trigger(ctx).id() + "</yellow> actions of <yellow>"
                    + npc(ctx).data().name + "</yellow>:");
            for (int i = 0; i < list.size(); i++) {
                NpcAction a = list.get(i);
                int n = i + 1;
                // The supplier lambda needs effectively final locals, which is why the loop copies
                // i + 1 into n. A null value prints nothing after the type.
                ctx.getSource().method_9226(() -> class_2561.method_43470(" " + n + ". ")
                        .method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(a.type).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(a.value == null ? "" : " " + a.value)
                                .method_27692(class_124.field_1068)), false);
            }
            // The number of listed actions becomes the command's result.
            return list.size();
        }));
        // Runs this trigger's actions for the command's player, through Npc.execute.
        trigger.then(class_2170.method_9247("execute").executes(ctx -> {
            class_3222 player = ctx.getSource().method_9207();
            // No save happens here; running the actions does not change the stored list from this
            // code.
            npc(ctx).execute(player, trigger(ctx));
            return 1;
        }));
        // The caller attaches this node under "action <npc>".
        return trigger;
    }

    /**
     * Called with the context and an action that has already been checked. It makes the list edit
     * and returns the reply text. If it throws, applyAction skips the save and no reply is sent.
     */
    private interface ActionEdit {
        String apply(CommandContext<class_2168> ctx, NpcAction action) throws CommandSyntaxException;
    }

    /**
     * Builds "<action_type> [value]": the bare type runs with a null value, and the greedy form
     * passes the rest of the line. The same builder is used under add, add_before, add_after and
     * set, each with its own edit.
     */
    private static ArgumentBuilder<class_2168, ?> actionArgs(ActionEdit edit) {
        return class_2170.method_9244("action_type", StringArgumentType.word()).suggests(ACTION_TYPES)
                .executes(ctx -> applyAction(ctx, edit, null))
                .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                        .executes(ctx -> applyAction(ctx, edit, StringArgumentType.getString(ctx, "value"))));
    }

    private static int applyAction(CommandContext<class_2168> ctx, ActionEdit edit, String value)
            throws CommandSyntaxException {
        trigger(ctx); // verify trigger exists early
        String typeId = StringArgumentType.getString(ctx, "action_type");
        // byId returns null for an unknown id, and that is reported as an error.
        ActionType type = ActionType.byId(typeId);
        if (type == null) {
            throw error("Unknown action type: " + typeId);
        }
        // A type that needs a value rejects null or whitespace-only text. For a type that needs
        // none, the next line drops any value typed, so it is stored as null.
        if (type.requiresValue() && (value == null || value.isBlank())) {
            throw error("The " + type.id() + " action needs a value.");
        }
        // The save runs only after the edit returns. A failed index check therefore leaves both
        // the list and the stored data unchanged.
        String message = edit.apply(ctx, new NpcAction(type, type.requiresValue() ? value : null));
        save();
        return ok(ctx, message);
    }

    // --- help ----------------------------------------------------------------

    private static int help(class_2168 src) {
        // The header shows BelveDorMod.VERSION.
        msg(src, "Commands <gray>(" + BelveDorMod.VERSION + ")</gray>");
        // One usage line per subcommand, in display order; keep it in step with the tree built in
        // register.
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
                "version", "save", "reload"
        };
        for (String line : lines) {
            // Each '<' is escaped so that placeholders such as <npc> show as text instead of being
            // read as tags.
            src.method_9226(() -> Text.parse(" <gray>/npc</gray> <yellow>"
                    + line.replace("<", "\\<") + "</yellow>"), false);
        }
        return 1;
    }

    // --- implementations -----------------------------------------------------

    private static int create(CommandContext<class_2168> ctx, String rawType)
            throws CommandSyntaxException {
        // The player is read first; create needs it for the position, the creator and the skin.
        class_3222 player = ctx.getSource().method_9207();
        String name = validNewName(StringArgumentType.getString(ctx, "name"));
        String type = normalizeType(rawType);
        if (class_1299.method_5898(type).isEmpty()) {
            throw error("Unknown entity type: " + type);
        }
        // The new NPC starts at the creator's position and facing, in the level that
        // Compat.levelId names. Other fields keep the NpcData defaults.
        NpcData data = new NpcData();
        data.id = UUID.randomUUID().toString();
        data.name = name;
        // The creator is stored as the player's method_5667 value in string form.
        data.creator = player.method_5667().toString();
        data.world = Compat.levelId(player.method_51469());
        data.x = player.method_23317();
        data.y = player.method_23318();
        data.z = player.method_23321();
        data.yaw = player.method_36454();
        data.pitch = player.method_36455();
        data.type = type;
        // Compat.textures(player) may return null. When it returns a Property, its value and
        // signature become the initial skin under the player's method_5820 name.
        Property own = Compat.textures(player);
        if (own != null) {
            data.skin = new SkinData(player.method_5820(), own.value(), own.signature());
        }
        // Added first and then saved, like copy.
        BelveDorMod.npcs().add(data);
        save();
        // The "\\<" in the literal escapes the tag opener, so "<text>" shows as text in the hint.
        return ok(ctx, "Created NPC <yellow>" + name + "</yellow>. Try <yellow>/npc displayname "
                + name + " \\<text></yellow> or <yellow>/npc action " + name + " right_click add "
                + "message Hi!</yellow>");
    }

    /**
     * Shared by list with and without a type filter; the caller passes the NPCs already filtered.
     */
    private static int list(class_2168 src, List<Npc> npcs, String title) {
        // An empty list returns 0 as the command result.
        if (npcs.isEmpty()) {
            msg(src, "There are no NPCs.");
            return 0;
        }
        msg(src, title + " <gray>(" + npcs.size() + ")</gray>:");
        // Sorted by name lower-cased with the default locale, whatever order npcs().all() returns.
        for (Npc npc : npcs.stream().sorted(Comparator.comparing(n -> n.data().name.toLowerCase())).toList()) {
            NpcData d = npc.data();
            // Namespaces are stripped for display, and coordinates are printed with one decimal.
            // Locale.ROOT keeps the decimal separator a point.
            msg(src, String.format(Locale.ROOT, " <gray>-</gray> <yellow>%s</yellow>"
                            + " <gray>%s, %s %.1f %.1f %.1f</gray>",
                    d.name, d.type.replace("minecraft:", ""), d.world.replace("minecraft:", ""),
                    d.x, d.y, d.z));
        }
        // Returns the number of NPCs listed as the command result.
        return npcs.size();
    }

    /**
     * Only NPCs in the player's own level are considered.
     */
    private static int nearby(CommandContext<class_2168> ctx, int radius) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        String world = Compat.levelId(player.method_51469());
        class_243 pos = player.method_73189();
        // method_1025 is compared with the squared radius and square-rooted for display, so the
        // filter and the sort need no square root: radius 20 keeps values up to 400. The cast to
        // double prevents int overflow, since 50000 * 50000 does not fit in an int.
        List<Npc> list = BelveDorMod.npcs().all().stream()
                .filter(n -> n.data().world.equals(world)
                        && n.position().method_1025(pos) <= (double) radius * radius)
                .sorted(Comparator.comparingDouble(n -> n.position().method_1025(pos)))
                .toList();
        // With no match the reply names the radius and returns 1.
        if (list.isEmpty()) return ok(ctx, "No NPCs within " + radius + " blocks.");
        msg(ctx.getSource(), "NPCs within " + radius + " blocks:");
        for (Npc npc : list) {
            msg(ctx.getSource(), String.format(Locale.ROOT, " <gray>-</gray> <yellow>%s</yellow>"
                    + " <gray>%.1f blocks away</gray>", npc.data().name,
                    Math.sqrt(npc.position().method_1025(pos))));
        }
        return list.size();
    }

    /**
     * Prints one labelled line per setting, reading both NpcData and the Npc.
     */
    private static int info(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Npc npc = npc(ctx);
        NpcData d = npc.data();
        class_2168 src = ctx.getSource();
        msg(src, "Info for <yellow>" + d.name + "</yellow>:");
        line(src, "Type", d.type);
        // The display name comes from npc.displayNameRaw(), parsed and appended to the label, so
        // it shows with its own formatting.
        src.method_9226(() -> Text.parse(" <gray>Display name:</gray> ").method_27661()
                .method_10852(Text.parse(npc.displayNameRaw())), false);
        line(src, "Location", String.format(Locale.ROOT, "%s %.2f %.2f %.2f (%.1f / %.1f)",
                d.world, d.x, d.y, d.z, d.yaw, d.pitch));
        // Skin and tab visibility are printed only when npc.isPlayer() is true.
        if (npc.isPlayer()) {
            // mirrorSkin takes precedence over a stored skin in what is reported.
            line(src, "Skin", d.mirrorSkin ? "@mirror" : d.skin == null ? "@none"
                    : d.skin.identifier + (d.skin.slim ? " (slim)" : ""));
            line(src, "Show in tab", String.valueOf(d.showInTab));
        }
        line(src, "Glowing", d.glowing ? d.glowingColor : "disabled");
        // The distances come from the Npc (turnDistance, visibilityDistance), not from NpcData,
        // and are cut to int.
        line(src, "Turn to player", d.turnToPlayer + " (distance " + (int) npc.turnDistance() + ")");
        line(src, "Collidable", String.valueOf(d.collidable));
        line(src, "Scale", String.valueOf(d.scale));
        line(src, "Visibility distance", String.valueOf((int) npc.visibilityDistance()));
        // A cooldown of zero or less is shown as disabled.
        line(src, "Interaction cooldown", d.interactionCooldown <= 0 ? "disabled" : d.interactionCooldown + "s");
        line(src, "Equipment", npc.equipment().isEmpty() ? "none" : String.join(", ",
                npc.equipment().keySet().stream().map(class_1304::method_5923).toList()));
        line(src, "Attributes", d.attributes.isEmpty() ? "none" : d.attributes.toString());
        if (d.nbt != null) line(src, "NBT", d.nbt);
        if (npc.looksError() != null) line(src, "Looks problem", npc.looksError());
        // The total counts actions under every trigger, while the breakdown lists only triggers
        // that have actions, for example "3 (right_click: 2, custom: 1)".
        int total = d.actions.values().stream().mapToInt(List::size).sum();
        line(src, "Actions", total + " (" + String.join(", ", d.actions.entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .map(e -> e.getKey() + ": " + e.getValue().size()).toList()) + ")");
        return 1;
    }

    /**
     * The skin keywords are handled at once. Any other input starts an asynchronous fetch and
     * returns before it finishes.
     */
    private static int skin(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Npc npc = npc(ctx);
        String input = StringArgumentType.getString(ctx, "skin").trim();
        boolean slim = false;
        // "--slim" is recognised only at the end: "name --slim" gives the input "name" with slim
        // set to true.
        if (input.endsWith("--slim")) {
            slim = true;
            input = input.substring(0, input.length() - "--slim".length()).trim();
        }
        // For NPCs other than player NPCs this is only a note; the skin is still stored.
        if (!npc.isPlayer()) {
            msg(ctx.getSource(), "<yellow>Note:</yellow> skins only show on player NPCs"
                    + " (use /npc type " + npc.data().name + " player).");
        }
        // "@none" clears the stored skin and turns off mirroring.
        if (input.equalsIgnoreCase("@none")) {
            return update(ctx, d -> { d.skin = null; d.mirrorSkin = false; }, "Skin removed.");
        }
        // "@mirror" sets only the flag; a stored skin stays and applies again if mirroring is
        // turned off later.
        if (input.equalsIgnoreCase("@mirror")) {
            return update(ctx, d -> d.mirrorSkin = true, "Every player now sees their own skin.");
        }
        class_2168 src = ctx.getSource();
        String identifier = input;
        msg(src, "Fetching skin <yellow>" + identifier + "</yellow>...");
        MinecraftServer server = src.method_9211();
        // whenComplete hands the result back to the server's executor before any NPC state is
        // touched. The command returns 1 right away, before the skin is known.
        SkinFetcher.fetch(identifier, slim).whenComplete((skin, err) -> server.execute(() -> {
            if (err != null) {
                // An exception from a completed future may arrive wrapped, so the message of its
                // cause is shown when there is one.
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                src.method_9213(Text.parse(PREFIX + "<red>Could not fetch skin: " + cause.getMessage()));
                return;
            }
            // Looks the NPC up again by npc.data().name when the fetch completes. A null result
            // ends the callback without any change.
            Npc current = BelveDorMod.npcs().get(npc.data().name);
            if (current == null) return;
            // A fetched skin replaces mirroring, so the NPC shows the fetched skin.
            current.data().skin = skin;
            current.data().mirrorSkin = false;
            current.refresh();
            save();
            msg(src, "Skin of <yellow>" + current.data().name + "</yellow> set to <yellow>"
                    + identifier + "</yellow>.");
        }));
        // The result only shows that the fetch started; success or failure is reported later by
        // the callback.
        return 1;
    }

    /**
     * Each of the hand, air and item branches passes its own stack.
     */
    private static int setEquipment(CommandContext<class_2168> ctx, class_1799 stack)
            throws CommandSyntaxException {
        Npc npc = npc(ctx);
        String slotName = StringArgumentType.getString(ctx, "slot");
        // Npc.slot returns null for an unknown slot name, and that becomes a command error.
        class_1304 slot = Npc.slot(slotName);
        if (slot == null) {
            throw error("Unknown slot: " + slotName);
        }
        // Unlike update(), only refresh() follows the change here, with no reload().
        npc.setEquipment(slot, stack);
        npc.refresh();
        save();
        // When stack.method_7960() is true the slot is reported as cleared; otherwise the stack's
        // name is shown.
        return ok(ctx, stack.method_7960()
                ? "Cleared slot <yellow>" + slot.method_5923() + "</yellow>."
                : "Set <yellow>" + slot.method_5923() + "</yellow> to <yellow>"
                + stack.method_7964().getString() + "</yellow>.");
    }

    /**
     * Shared by move_here and move_to: it stores level, position and rotation together, then
     * refreshes and saves.
     */
    private static int move(CommandContext<class_2168> ctx, class_3218 level,
                            class_243 pos, float yaw, float pitch) throws CommandSyntaxException {
        Npc npc = npc(ctx);
        NpcData d = npc.data();
        // The level is stored as its Compat.levelId string, the same form that create and teleport
        // use.
        d.world = Compat.levelId(level);
        d.x = pos.field_1352;
        d.y = pos.field_1351;
        d.z = pos.field_1350;
        d.yaw = yaw;
        d.pitch = pitch;
        // As with setEquipment, only refresh() runs; no reload().
        npc.refresh();
        save();
        return ok(ctx, "Moved <yellow>" + d.name + "</yellow>.");
    }

    /**
     * Reads one boolean field of NpcData, for toggle().
     */
    private interface Getter { boolean get(NpcData data); }

    /**
     * Writes one boolean field of NpcData, for toggle().
     */
    private interface Setter { void set(NpcData data, boolean value); }

    /**
     * Builds a literal with an optional bool "state" argument after the npc argument. label starts
     * the reply, for example "Collidable: true.".
     */
    private static LiteralArgumentBuilder<class_2168> toggle(
            String literal, Getter getter, Setter setter, String label) {
        return class_2170.method_9247(literal).then(npcArg()
                .executes(ctx -> {
                    // The new value is worked out once from the current data and captured, so the
                    // update lambda writes that value instead of flipping it again.
                    boolean value = !getter.get(npc(ctx).data());
                    return update(ctx, d -> setter.set(d, value), label + ": <yellow>" + value + "</yellow>.");
                })
                .then(class_2170.method_9244("state", BoolArgumentType.bool())
                        .executes(ctx -> {
                            boolean value = BoolArgumentType.getBool(ctx, "state");
                            return update(ctx, d -> setter.set(d, value), label + ": <yellow>" + value + "</yellow>.");
                        })));
    }

    /**
     * Applies a change to the NPC's live NpcData, then calls reload() and refresh() on the Npc,
     * saves every NPC and replies. A null message gets a glowing status text built after the
     * change.
     */
    private static int update(CommandContext<class_2168> ctx, Consumer<NpcData> change, String message)
            throws CommandSyntaxException {
        Npc npc = npc(ctx);
        // The change runs on the NPC's own data object before the reload and refresh read it.
        change.accept(npc.data());
        // reload() runs before refresh(); equipment clear uses the same order.
        npc.reload();
        npc.refresh();
        save();
        if (message == null) {
            // Only the plain glowing toggle passes no message.
            message = "Glowing: <yellow>" + npc.data().glowing + "</yellow>.";
        }
        // Returns 1 through ok.
        return ok(ctx, message);
    }

    /** Tells the sender about the NPC's current looks problem, if it has one. */
    private static void warnLooks(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Looks the NPC up again from the context, so it sees the state the preceding update left.
        String problem = npc(ctx).looksError();
        if (problem != null) {
            msg(ctx.getSource(), "<yellow>Note:</yellow> " + problem);
        }
    }

    // --- argument helpers ----------------------------------------------------

    private static RequiredArgumentBuilder<class_2168, String> npcArg() {
        // A single-word argument named "npc", which npc() reads back under that exact name. Its
        // suggestions are the current NPC names.
        return class_2170.method_9244("npc", StringArgumentType.word()).suggests(NPCS);
    }

    /**
     * Resolves the "npc" argument to an NPC and throws a command error when there is none.
     */
    private static Npc npc(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "npc");
        Npc npc = BelveDorMod.npcs().get(name);
        // An unknown name stops the command before any change.
        if (npc == null) throw error("No NPC named " + name + ".");
        return npc;
    }

    /**
     * Resolves the "trigger" argument through ActionTrigger.byId.
     */
    private static ActionTrigger trigger(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String id = StringArgumentType.getString(ctx, "trigger");
        ActionTrigger trigger = ActionTrigger.byId(id);
        // A null result is reported with the accepted trigger names.
        if (trigger == null) {
            throw error("Unknown trigger: " + id + ". Use any_click, left_click, right_click or custom.");
        }
        return trigger;
    }

    /**
     * Resolves the NPC before the trigger, so an unknown NPC is reported before an unknown
     * trigger.
     */
    private static List<NpcAction> actions(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return npc(ctx).data().actions(trigger(ctx).id());
    }

    private static int index(CommandContext<class_2168> ctx, List<NpcAction> list)
            throws CommandSyntaxException {
        // Converts the 1-based argument to a 0-based index. The argument type already rejects
        // values below 1, so in practice only the upper bound fails: with 3 actions, index 4 gives
        // i = 3 and reports "#4 (3 actions)". With an empty list every index fails.
        int i = IntegerArgumentType.getInteger(ctx, "index") - 1;
        if (i < 0 || i >= list.size()) {
            throw error("There is no action #" + (i + 1) + " (" + list.size() + " actions).");
        }
        return i;
    }

    private static String validNewName(String name) throws CommandSyntaxException {
        // Checks the format first, so a badly formed name fails before the duplicate lookup.
        if (!VALID_NAME.matcher(name).matches()) {
            throw error("Names may only contain letters, numbers, _ and -.");
        }
        // Uniqueness goes through npcs().get(name), the same lookup that npc() uses.
        if (BelveDorMod.npcs().get(name) != null) {
            throw error("An NPC named " + name + " already exists.");
        }
        return name;
    }

    private static String normalizeType(String type) {
        // Trims, lower-cases with Locale.ROOT and adds "minecraft:" when there is no namespace:
        // "Zombie" becomes "minecraft:zombie", and "mymod:thing" stays as it is.
        type = type.trim().toLowerCase(Locale.ROOT);
        return type.contains(":") ? type : "minecraft:" + type;
    }

    private static void save() {
        // Saves every NPC, not only the one being edited.
        BelveDorMod.npcs().save();
    }

    // --- output --------------------------------------------------------------

    static void msg(class_2168 src, String miniMessage) {
        // The text is wrapped in PREFIX and a gray tag and parsed inside the supplier passed to
        // method_9226. The method is package-visible, so other classes in this package can call
        // it.
        src.method_9226(() -> Text.parse(PREFIX + "<gray>" + miniMessage), false);
    }

    private static void line(class_2168 src, String key, String value) {
        // Builds plain components instead of parsing tags, so values such as raw NBT or "<empty>"
        // show as they are.
        src.method_9226(() -> class_2561.method_43470(" " + key + ": ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(value).method_27692(class_124.field_1068)), false);
    }

    /**
     * Sends the message and returns 1 as the success result.
     */
    private static int ok(CommandContext<class_2168> ctx, String message) {
        msg(ctx.getSource(), message);
        return 1;
    }

    private static CommandSyntaxException error(String message) {
        // Parses the message in red and wraps it in a new SimpleCommandExceptionType. The
        // exception is returned, not thrown, so callers write "throw error(...)".
        return new SimpleCommandExceptionType(Text.parse("<red>" + message)).create();
    }
}
