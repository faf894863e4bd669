/*
 * Builds the /npc command tree and registers it with the Brigadier dispatcher. Each subcommand
 * resolves its target from the "npc" argument through npc(), changes that NPC's NpcData, and
 * writes the registry to disk through save(). Most setters share update(), which applies a
 * Consumer to the data, then calls reload() and refresh() on the Npc, saves and reports back.
 * Action editing hangs under a "trigger" argument built by actionTree(); actionArgs() and
 * applyAction() check the action type and value before each verb's own edit. Failures are thrown
 * as CommandSyntaxException from error(), and replies go through msg() with a shared markup
 * prefix.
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
     * Markup, not plain text: msg() and the skin-fetch failure reply put it in front of their text
     * before Text.parse reads it.
     */
    private static final String PREFIX = "<gradient:#ff9c00:#ffd000>NPCs</gradient> <dark_gray>»</dark_gray> ";
    /**
     * Accepts 1 to 64 ASCII letters, digits, underscores and hyphens. For example, "guard_2"
     * passes, while "guard 2" or a 65-character name fails. Only validNewName uses it, so it only
     * guards names given to create, copy and rename.
     */
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_\\-]{1,64}$");
    /**
     * Names accepted by "attribute set": the three handled in this class first, then those from
     * MobLooks.ATTRIBUTES. The same order appears in suggestions and in the "Available:" error
     * text.
     */
    private static final List<String> ATTRIBUTES = Stream.concat(
        Stream.of("pose", "invisible", "on_fire"),
        MobLooks.ATTRIBUTES.stream()).toList();

    /**
     * Never instantiated; everything is static and reached through register().
     */
    private NpcCommand() {
    }

    // ========== Suggestions ==========

    private static final SuggestionProvider<class_2168> NPCS =
        (c, b) -> class_2172.method_9264(
            BelveDorMod.npcs().all().stream().map(n -> n.data().name), b);

    /**
     * Collects an id from each entry of class_7923.field_41177 for the type arguments. The text
     * "minecraft:" is stripped, so "minecraft:zombie" is offered as "zombie" while other
     * namespaces stay. normalizeType puts the prefix back when a bare name is typed.
     */
    private static final SuggestionProvider<class_2168> TYPES =
        (c, b) -> {
            List<String> ids = new ArrayList<>();
            for (class_1299<?> type : class_7923.field_41177) {
                // replace removes every occurrence of "minecraft:", not only a leading one.
                ids.add(class_7923.field_41177.method_10221(type).toString().replace("minecraft:", ""));
            }
            return class_2172.method_9265(ids, b);
        };

    /**
     * Offers the same ids that ActionTrigger.byId resolves in trigger(), so a suggested value
     * always passes that check.
     */
    private static final SuggestionProvider<class_2168> TRIGGERS =
        (c, b) -> class_2172.method_9264(
            Arrays.stream(ActionTrigger.values()).map(ActionTrigger::id), b);

    /**
     * Offers the same ids that ActionType.byId resolves in applyAction().
     */
    private static final SuggestionProvider<class_2168> ACTION_TYPES =
        (c, b) -> class_2172.method_9264(
            Arrays.stream(ActionType.values()).map(ActionType::id), b);

    /**
     * Offers slot names from method_5923. setEquipment passes the typed name to Npc.slot, and the
     * equipment list prints the same method_5923 names.
     */
    private static final SuggestionProvider<class_2168> SLOTS =
        (c, b) -> class_2172.method_9264(
            Arrays.stream(class_1304.values()).map(class_1304::method_5923), b);

    /**
     * Starts with "disabled" and "true", which the glowing handler matches before any color
     * lookup. The rest are the names of formattings passing method_543, the same test the handler
     * applies before accepting a color.
     */
    private static final SuggestionProvider<class_2168> COLORS =
        (c, b) -> {
            List<String> list = new ArrayList<>(List.of("disabled", "true"));
            for (class_124 format : class_124.values()) {
                if (format.method_543()) {
                    list.add(format.method_537());
                }
            }
            return class_2172.method_9265(list, b);
        };

    private static final SuggestionProvider<class_2168> ATTRIBUTE_NAMES =
        (c, b) -> class_2172.method_9265(ATTRIBUTES, b);

    /**
     * Suggestions depend on the attribute already typed. Reading "attribute" works because this
     * provider is attached only to the value argument, which sits below "attribute" in the tree.
     */
    private static final SuggestionProvider<class_2168> ATTRIBUTE_VALUES =
        (c, b) -> {
            String attr = StringArgumentType.getString(c, "attribute");
            // These are only hints. The set handler validates the value again through the pose,
            // boolean or MobLooks branch, whatever was suggested.
            return switch (attr) {
                // Pose constants are lower-cased here; the set handler upper-cases the value
                // before valueOf, so both sides agree.
                case "pose" -> class_2172.method_9264(
                    Arrays.stream(class_4050.values()).map(p -> p.name().toLowerCase(Locale.ROOT)), b);
                // Registry keys are shown without the "minecraft:" namespace, like the entity
                // types above.
                case "profession" -> class_2172.method_9264(
                    class_7923.field_41195.method_10235().stream()
                        .map(k -> k.toString().replace("minecraft:", "")), b);
                case "villager_type" -> class_2172.method_9264(
                    class_7923.field_41194.method_10235().stream()
                        .map(k -> k.toString().replace("minecraft:", "")), b);
                // Variant names come from MobLooks; whether a value is accepted is decided by
                // MobLooks.validate, not by this list.
                case "variant" -> class_2172.method_9265(MobLooks.VARIANT_SUGGESTIONS, b);
                case "color" -> class_2172.method_9264(
                    Arrays.stream(class_1767.values()).map(class_1767::method_7792), b);
                // Only 1 to 4 are offered; any other number is still passed to MobLooks.validate.
                case "size" -> class_2172.method_9265(List.of("1", "2", "3", "4"), b);
                // Every other attribute, including "invisible" and "on_fire", is offered
                // true/false.
                default -> class_2172.method_9265(List.of("true", "false"), b);
            };
        };

    private static final SuggestionProvider<class_2168> SKINS =
        (c, b) -> {
            List<String> list = new ArrayList<>(List.of("@none", "@mirror"));
            for (class_3222 p : c.getSource().method_9211().method_3760().method_14571()) {
                list.add(p.method_5820());
            }
            return class_2172.method_9265(list, b);
        };

    // ========== Tree ==========

    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 registries) {
        // Every subcommand lives under this node, so this permission check gates them all; 2 is
        // the level argument given to Permissions.check. "save" and "reload" add a second check
        // for "npc.command.admin".
        var root = class_2170.method_9247("npc").requires(src -> Permissions.check(src, "npc.command", 2));
        // A bare /npc prints the same list as "/npc help".
        root.executes(c -> help(c.getSource()));

        // help / version
        root.then(class_2170.method_9247("help").executes(c -> help(c.getSource())));
        root.then(class_2170.method_9247("version").executes(c -> ok(c, "NPCs Fabric <yellow>" + BelveDorMod.VERSION + "</yellow> on Minecraft <yellow>" + BelveDorMod.MINECRAFT + "</yellow>")));

        // save / reload
        root.then(class_2170.method_9247("save").requires(src -> Permissions.check(src, "npc.command.admin", 2))
            .executes(c -> {
                // Writes the whole registry on demand. Every editing subcommand also saves after
                // its own change.
                BelveDorMod.npcs().save();
                return ok(c, "Saved " + BelveDorMod.npcs().all().size() + " NPCs.");
            }));
        root.then(class_2170.method_9247("reload").requires(src -> Permissions.check(src, "npc.command.admin", 2))
            .executes(c -> {
                // The counts are read after reload() returns, so they describe what is loaded once
                // reloading is done.
                BelveDorMod.reload();
                return ok(c, "Reloaded config, " + BelveDorMod.npcs().all().size() + " NPCs and "
                    + BelveDorMod.holograms().all().size() + " holograms.");
            }));

        // create
        root.then(class_2170.method_9247("create")
            .then(class_2170.method_9244("name", StringArgumentType.word())
                .executes(c -> create(c, "minecraft:player"))
                .then(class_2170.method_9244("type", StringArgumentType.greedyString()).suggests(TYPES)
                    .executes(c -> create(c, StringArgumentType.getString(c, "type"))))));

        // remove / copy / rename
        root.then(class_2170.method_9247("remove").then(npcArg().executes(c -> {
            // The Npc is kept after removal only to print its name.
            Npc npc = npc(c);
            BelveDorMod.npcs().remove(npc);
            save();
            return ok(c, "Removed NPC <yellow>" + npc.data().name + "</yellow>.");
        })));
        root.then(class_2170.method_9247("copy").then(npcArg()
            .then(class_2170.method_9244("new_name", StringArgumentType.word()).executes(c -> {
                // The new name is checked for format and uniqueness before any copying happens, so
                // a bad name leaves nothing half-created.
                Npc npc = npc(c);
                String name = validNewName(StringArgumentType.getString(c, "new_name"));
                // Deep copy by serialising NpcData to JSON and back with BelveDorMod.GSON.
                // Collections in the copy are new objects, separate from the original's. Fields
                // Gson does not serialise are not carried over.
                NpcData copy = BelveDorMod.GSON.fromJson(BelveDorMod.GSON.toJson(npc.data()), NpcData.class);
                // The copy gets a fresh random id; without this it would share the original's id.
                copy.id = UUID.randomUUID().toString();
                copy.name = name;
                // If the original has no display name, the copy's display name is set to the
                // original's name instead of staying null.
                if (npc.data().displayName == null) {
                    copy.displayName = npc.data().name;
                }
                BelveDorMod.npcs().add(copy);
                save();
                return ok(c, "Copied <yellow>" + npc.data().name + "</yellow> to <yellow>" + name + "</yellow>.");
            }))));
        root.then(class_2170.method_9247("rename").then(npcArg()
            .then(class_2170.method_9244("new_name", StringArgumentType.word()).executes(c -> {
                Npc npc = npc(c);
                // The old name is captured before rename() so the reply can show both names.
                String old = npc.data().name;
                // The current name already exists in the registry, so renaming an NPC to its own
                // name is rejected here.
                String name = validNewName(StringArgumentType.getString(c, "new_name"));
                BelveDorMod.npcs().rename(npc, name);
                npc.refresh();
                save();
                return ok(c, "Renamed <yellow>" + old + "</yellow> to <yellow>" + name + "</yellow>.");
            }))));

        // list / nearby / info
        root.then(class_2170.method_9247("list").executes(c -> list(c.getSource(), BelveDorMod.npcs().all().stream().toList(), "All NPCs"))
            .then(class_2170.method_9244("type", StringArgumentType.word()).suggests(TYPES).executes(c -> {
                // Input is normalised the same way as in create, so "zombie" and
                // "minecraft:zombie" both match a stored "minecraft:zombie". The filter then
                // compares strings exactly with equals.
                String type = normalizeType(StringArgumentType.getString(c, "type"));
                return list(c.getSource(), BelveDorMod.npcs().all().stream().filter(n -> n.data().type.equals(type)).toList(),
                    "NPCs of type " + type);
            })));
        // The radius defaults to 20 blocks; Brigadier rejects values below 1 before the handler
        // runs.
        root.then(class_2170.method_9247("nearby").executes(c -> nearby(c, 20))
            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1)).executes(c -> nearby(c, IntegerArgumentType.getInteger(c, "radius")))));
        root.then(class_2170.method_9247("info").then(npcArg().executes(NpcCommand::info)));

        // type (set / update)
        root.then(class_2170.method_9247("type").then(npcArg()
            .then(class_2170.method_9244("type", StringArgumentType.greedyString()).suggests(TYPES)
                .executes(c -> {
                    // The type is checked before update(), so an unknown id throws and the NPC
                    // data stays unchanged.
                    String type = normalizeType(StringArgumentType.getString(c, "type"));
                    if (class_1299.method_5898(type).isEmpty()) {
                        throw error("Unknown entity type: " + type);
                    }
                    return update(c, d -> d.type = type, "Type set to <yellow>" + type + "</yellow>.");
                }))));

        // displayname
        root.then(class_2170.method_9247("displayname").then(npcArg()
            .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                .suggests((c, b) -> class_2172.method_9265(List.of("@none"), b))
                .executes(c -> {
                    String name = StringArgumentType.getString(c, "name");
                    // "@none" in any letter case is stored as the literal "<empty>". The reply
                    // compares the stored value, so typing "<empty>" directly also reports
                    // "Display name hidden."
                    String value = name.equalsIgnoreCase("@none") ? "<empty>" : name;
                    return update(c, d -> d.displayName = value,
                        value.equals("<empty>") ? "Display name hidden." : "Display name set to " + value + "<reset><gray>.");
                }))));

        // skin
        root.then(class_2170.method_9247("skin").then(npcArg()
            .then(class_2170.method_9244("skin", StringArgumentType.greedyString()).suggests(SKINS)
                .executes(NpcCommand::skin))));

        // equipment
        root.then(class_2170.method_9247("equipment").then(npcArg()
            .then(class_2170.method_9247("set")
                .then(class_2170.method_9244("slot", StringArgumentType.word()).suggests(SLOTS)
                    .then(class_2170.method_9247("hand").executes(c -> setEquipment(c, c.getSource().method_9207().method_6047().method_7972())))
                    .then(class_2170.method_9247("air").executes(c -> setEquipment(c, class_1799.field_8037)))
                    .then(class_2170.method_9244("item", class_2287.method_9776(registries))
                        .executes(c -> setEquipment(c, class_2287.method_9777(c, "item").method_9781(1, false))))))
            .then(class_2170.method_9247("clear").executes(c -> {
                // Clearing edits data().equipment directly, so reload() runs before refresh().
                // setEquipment goes through npc.setEquipment and calls only refresh().
                Npc npc = npc(c);
                npc.data().equipment.clear();
                npc.reload();
                npc.refresh();
                save();
                return ok(c, "Cleared the equipment of <yellow>" + npc.data().name + "</yellow>.");
            }))
            .then(class_2170.method_9247("list").executes(c -> {
                Npc npc = npc(c);
                // Reads npc.equipment() rather than data().equipment, so it lists what the Npc
                // object currently holds.
                if (npc.equipment().isEmpty()) {
                    return ok(c, "<yellow>" + npc.data().name + "</yellow> has no equipment.");
                }
                msg(c.getSource(), "Equipment of <yellow>" + npc.data().name + "</yellow>:");
                // Each slot is sent as its own plain-text line, not parsed markup.
                npc.equipment().forEach((slot, stack) -> c.getSource().method_9226(
                    () -> class_2561.method_43470(" - " + slot.method_5923() + ": ").method_27692(class_124.field_1080)
                        .method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1068)), false));
                return 1;
            }))));

        // glowing
        root.then(class_2170.method_9247("glowing").then(npcArg()
            .executes(c -> update(c, d -> d.glowing = !d.glowing, null))
            .then(class_2170.method_9244("color", StringArgumentType.word()).suggests(COLORS).executes(c -> {
                String value = StringArgumentType.getString(c, "color").toLowerCase(Locale.ROOT);
                // "false" is accepted as a synonym for "disabled", although it is not suggested.
                if (value.equals("disabled") || value.equals("false")) {
                    return update(c, d -> d.glowing = false, "Glowing disabled.");
                }
                if (value.equals("true")) {
                    return update(c, d -> d.glowing = true, "Glowing enabled.");
                }
                // Looks the formatting up by name. A null result, or one failing method_543, is
                // rejected.
                class_124 color = class_124.method_533(value);
                if (color == null || !color.method_543()) {
                    throw error("Unknown color: " + value);
                }
                // A color both enables glowing and stores the formatting's name as glowingColor.
                return update(c, d -> {
                    d.glowing = true;
                    d.glowingColor = color.method_537();
                }, "Glowing enabled in <" + color.method_537() + ">" + color.method_537() + "</" + color.method_537() + ">.");
            }))));

        // toggles
        root.then(toggle("show_in_tab", d -> d.showInTab, (d, v) -> d.showInTab = v, "Show in tab"));
        root.then(toggle("collidable", d -> d.collidable, (d, v) -> d.collidable = v, "Collidable"));
        root.then(toggle("turn_to_player", d -> d.turnToPlayer, (d, v) -> d.turnToPlayer = v, "Turn to player"));
        root.then(toggle("mirror_skin", d -> d.mirrorSkin, (d, v) -> d.mirrorSkin = v, "Mirror skin"));

        // scale
        root.then(class_2170.method_9247("scale").then(npcArg()
            .then(class_2170.method_9244("factor", FloatArgumentType.floatArg(0.0625f, 16f)).executes(c -> {
                float scale = FloatArgumentType.getFloat(c, "factor");
                return update(c, d -> d.scale = scale, "Scale set to <yellow>" + scale + "</yellow>.");
            }))));

        // attribute
        root.then(class_2170.method_9247("attribute").then(npcArg()
            .then(class_2170.method_9247("set")
                .then(class_2170.method_9244("attribute", StringArgumentType.word()).suggests(ATTRIBUTE_NAMES)
                    .then(class_2170.method_9244("value", StringArgumentType.greedyString()).suggests(ATTRIBUTE_VALUES)
                        .executes(c -> {
                            // Both names and values are lower-cased, and the value trimmed, so
                            // attributes are stored in lower case.
                            String attr = StringArgumentType.getString(c, "attribute").toLowerCase(Locale.ROOT);
                            String value = StringArgumentType.getString(c, "value").trim().toLowerCase(Locale.ROOT);
                            // The name is checked against ATTRIBUTES first, because suggestions
                            // alone do not restrict what can be typed.
                            if (!ATTRIBUTES.contains(attr)) {
                                throw error("Unknown attribute. Available: " + String.join(", ", ATTRIBUTES));
                            }
                            // The value is upper-cased to match the enum constant, e.g. "sleeping"
                            // becomes "SLEEPING". valueOf throwing means no such pose.
                            if (attr.equals("pose")) {
                                try {
                                    class_4050.valueOf(value.toUpperCase(Locale.ROOT));
                                } catch (IllegalArgumentException e) {
                                    throw error("Unknown pose: " + value);
                                }
                            } else if (attr.equals("invisible") || attr.equals("on_fire")) {
                                if (!value.equals("true") && !value.equals("false")) {
                                    throw error("Value must be true or false");
                                }
                            } else {
                                // MobLooks.validate returns null for an accepted value, otherwise
                                // a message that is thrown as the error.
                                String problem = MobLooks.validate(attr, value);
                                if (problem != null) {
                                    throw error(problem);
                                }
                            }
                            // update() has already stored the value when warnLooks runs. A looks
                            // problem is therefore only reported as a note, and the command still
                            // returns update()'s result.
                            int result = update(c, d -> d.attributes.put(attr, value), "Attribute <yellow>" + attr + "</yellow> set to <yellow>" + value + "</yellow>.");
                            warnLooks(c);
                            return result;
                        }))))
            .then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("attribute", StringArgumentType.word()).suggests(ATTRIBUTE_NAMES)
                    .executes(c -> {
                        String attr = StringArgumentType.getString(c, "attribute").toLowerCase(Locale.ROOT);
                        // The name is not checked here; removing an attribute that was never set
                        // still reports success.
                        return update(c, d -> d.attributes.remove(attr), "Attribute <yellow>" + attr + "</yellow> removed.");
                    })))
            .then(class_2170.method_9247("list").executes(c -> {
                Npc npc = npc(c);
                if (npc.data().attributes.isEmpty()) {
                    return ok(c, "No attributes set. Available: " + String.join(", ", ATTRIBUTES));
                }
                msg(c.getSource(), "Attributes of <yellow>" + npc.data().name + "</yellow>:");
                // One line per entry, in the map's own iteration order.
                npc.data().attributes.forEach((k, v) -> msg(c.getSource(), " <gray>-</gray> " + k + ": <yellow>" + v + "</yellow>"));
                return 1;
            }))));

        // nbt
        root.then(class_2170.method_9247("nbt").then(npcArg()
            .then(class_2170.method_9244("nbt", StringArgumentType.greedyString())
                .suggests((c, b) -> class_2172.method_9265(List.of("@none", "{}"), b))
                .executes(c -> {
                    // "@none" in any case sets nbt to null rather than to an empty compound.
                    String raw = StringArgumentType.getString(c, "nbt").trim();
                    if (raw.equalsIgnoreCase("@none")) {
                        return update(c, d -> d.nbt = null, "NBT cleared.");
                    }
                    try {
                        // The SNBT is parsed only to reject bad input. The trimmed raw string is
                        // what gets stored, and the parsed result is discarded.
                        Compat.parseSnbt(raw);
                    } catch (CommandSyntaxException e) {
                        throw error("Invalid NBT: " + e.getMessage());
                    }
                    // In the reply, "<" is escaped with a backslash so SNBT is not read as markup
                    // by Text.parse; the stored string keeps it unescaped.
                    int result = update(c, d -> d.nbt = raw, "NBT set to <yellow>" + raw.replace("<", "\\<") + "</yellow>.");
                    warnLooks(c);
                    return result;
                }))));

        // numeric configs
        root.then(class_2170.method_9247("turn_to_player_distance").then(npcArg()
            .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 256)).executes(c -> {
                // Brigadier keeps the distance within 1 to 256.
                int dist = IntegerArgumentType.getInteger(c, "distance");
                return update(c, d -> d.turnToPlayerDistance = dist, "Turn distance set to <yellow>" + dist + "</yellow>.");
            }))));
        root.then(class_2170.method_9247("visibility_distance").then(npcArg()
            .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 512)).executes(c -> {
                // Brigadier keeps the distance within 1 to 512.
                int dist = IntegerArgumentType.getInteger(c, "distance");
                return update(c, d -> d.visibilityDistance = dist, "Visibility distance set to <yellow>" + dist + "</yellow>.");
            }))));

        // movement
        root.then(class_2170.method_9247("move_here").then(npcArg().executes(c -> {
            // move_here needs a player source. It copies the player's world, position and both
            // rotation angles, so the NPC faces where the player faced.
            class_3222 player = c.getSource().method_9207();
            return move(c, (class_3218) player.method_37908(), player.method_19538(), player.method_36454(), player.method_36455());
        })));
        root.then(class_2170.method_9247("move_to").then(npcArg()
            .then(class_2170.method_9244("pos", class_2277.method_9737())
                .executes(c -> {
                    Npc npc = npc(c);
                    // Without a world argument, the source's own level is used. The NPC keeps its
                    // stored yaw and pitch.
                    return move(c, c.getSource().method_9225(), class_2277.method_9736(c, "pos"), npc.data().yaw, npc.data().pitch);
                })
                .then(class_2170.method_9244("world", class_2181.method_9288())
                    .executes(c -> {
                        // The same move, but into the world named by the argument.
                        Npc npc = npc(c);
                        return move(c, class_2181.method_9289(c, "world"), class_2277.method_9736(c, "pos"),
                            npc.data().yaw, npc.data().pitch);
                    })))));
        root.then(class_2170.method_9247("rotate").then(npcArg()
            .then(class_2170.method_9244("yaw", FloatArgumentType.floatArg(-360, 360))
                .then(class_2170.method_9244("pitch", FloatArgumentType.floatArg(-90, 90)).executes(c -> {
                    float yaw = FloatArgumentType.getFloat(c, "yaw");
                    float pitch = FloatArgumentType.getFloat(c, "pitch");
                    return update(c, d -> {
                        d.yaw = yaw;
                        d.pitch = pitch;
                    }, "Rotation set to <yellow>" + yaw + " " + pitch + "</yellow>.");
                })))));
        root.then(class_2170.method_9247("center").then(npcArg().executes(c -> update(c, d -> {
            // Moves x and z to the middle of their block while y stays put. For example, x = -3.2
            // floors to -4.0 and becomes -3.5, and z = 7.9 becomes 7.5.
            d.x = Math.floor(d.x) + 0.5;
            d.z = Math.floor(d.z) + 0.5;
        }, "Centered on its block."))));
        root.then(class_2170.method_9247("teleport").then(npcArg().executes(c -> {
            Npc npc = npc(c);
            class_3222 player = c.getSource().method_9207();
            // The world is looked up by the id stored in the NPC; null means it is not loaded, and
            // the command fails.
            class_3218 level = BelveDorMod.level(npc.data().world);
            if (level == null) {
                throw error("World " + npc.data().world + " is not loaded.");
            }
            // Moves the executing player to the NPC's stored position and rotation; the NPC itself
            // does not move.
            Compat.teleport(player, level, npc.data().x, npc.data().y, npc.data().z, npc.data().yaw, npc.data().pitch);
            return ok(c, "Teleported to <yellow>" + npc.data().name + "</yellow>.");
        })));

        // interaction cooldown
        root.then(class_2170.method_9247("interaction_cooldown").then(npcArg()
            .then(class_2170.method_9244("cooldown", StringArgumentType.word())
                .suggests((c, b) -> class_2172.method_9265(List.of("disabled", "1", "5", "10"), b))
                .executes(c -> {
                    // "disabled" or "off" map to 0 seconds. Otherwise every "s" is removed before
                    // parsing, so "2.5s" becomes 2.5 and "10" becomes 10.
                    String raw = StringArgumentType.getString(c, "cooldown").toLowerCase(Locale.ROOT);
                    float seconds;
                    if (raw.equals("disabled") || raw.equals("off")) {
                        seconds = 0f;
                    } else {
                        try {
                            seconds = Float.parseFloat(raw.replace("s", ""));
                        } catch (NumberFormatException e) {
                            throw error("Cooldown must be 'disabled' or a number of seconds");
                        }
                    }
                    // Negative numbers are clamped to 0 and reported as disabled, e.g. "-3" stores
                    // 0.
                    float s = Math.max(0f, seconds);
                    return update(c, d -> d.interactionCooldown = s,
                        s == 0f ? "Interaction cooldown disabled."
                            : "Interaction cooldown set to <yellow>" + s + "s</yellow>.");
                }))));

        // actions
        root.then(class_2170.method_9247("action").then(npcArg().then(actionTree())));

        // Registration happens once, after every child has been attached to the root.
        dispatcher.register(root);
    }

    // ========== Actions tree ==========

    private static RequiredArgumentBuilder<class_2168, String> actionTree() {
        // Returned to register(), which hangs it under "action <npc>", so every verb here can read
        // both "npc" and "trigger". The trigger text is only checked when a handler calls
        // trigger().
        var trigger = class_2170.method_9244("trigger", StringArgumentType.word()).suggests(TRIGGERS);

        // "add" appends to the end of the trigger's list.
        trigger.then(class_2170.method_9247("add").then(actionArgs((c, action) -> {
            actions(c).add(action);
            return "Added <yellow>" + action + "</yellow>.";
        })));
        // Indexes are 1-based in the command. index() converts them to 0-based and checks them
        // against the current list, so "add_before 1" puts the new action first.
        trigger.then(class_2170.method_9247("add_before").then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
            .then(actionArgs((c, action) -> {
                List<NpcAction> list = actions(c);
                int i = index(c, list);
                list.add(i, action);
                return "Inserted <yellow>" + action + "</yellow> at #" + (i + 1) + ".";
            }))));
        trigger.then(class_2170.method_9247("add_after").then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
            .then(actionArgs((c, action) -> {
                List<NpcAction> list = actions(c);
                // One past the checked index. For the last action this equals the list size, which
                // List.add accepts. For example, with 3 actions, "add_after 3" gives i = 3 and
                // reports "#4".
                int i = index(c, list) + 1;
                list.add(i, action);
                return "Inserted <yellow>" + action + "</yellow> at #" + (i + 1) + ".";
            }))));
        trigger.then(class_2170.method_9247("set").then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
            .then(actionArgs((c, action) -> {
                List<NpcAction> list = actions(c);
                int i = index(c, list);
                // Replaces the action in place, so the list size is unchanged.
                list.set(i, action);
                return "Action #" + (i + 1) + " set to <yellow>" + action + "</yellow>.";
            }))));
        trigger.then(class_2170.method_9247("remove").then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
            .executes(c -> {
                List<NpcAction> list = actions(c);
                // index() has already bounded the value, so remove cannot go out of range. These
                // verbs only call save(); they do not reload or refresh the Npc as update() does.
                NpcAction removed = list.remove(index(c, list));
                save();
                return ok(c, "Removed <yellow>" + removed + "</yellow>.");
            })));
        trigger.then(class_2170.method_9247("move_up").then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
            .executes(c -> {
                List<NpcAction> list = actions(c);
                int i = index(c, list);
                // Index 0 cannot move up; with a single action, move_up and move_down both fail.
                if (i == 0) {
                    throw error("That action is already first.");
                }
                // Swaps by removing and re-inserting one place earlier. With i = 2, action #3
                // becomes #2 and the old #2 becomes #3.
                list.add(i - 1, list.remove(i));
                save();
                return ok(c, "Moved action up.");
            })));
        trigger.then(class_2170.method_9247("move_down").then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
            .executes(c -> {
                List<NpcAction> list = actions(c);
                int i = index(c, list);
                // The last index cannot move down, mirroring the first-index check in move_up.
                if (i == list.size() - 1) {
                    throw error("That action is already last.");
                }
                // Re-inserts one place later, so the action after it moves back one slot.
                list.add(i + 1, list.remove(i));
                save();
                return ok(c, "Moved action down.");
            })));
        // Only the named trigger's list is emptied; other triggers keep their actions.
        trigger.then(class_2170.method_9247("clear").executes(c -> {
            actions(c).clear();
            save();
            return ok(c, "Cleared all <yellow>" + trigger(c).id() + "</yellow> actions.");
        }));
        trigger.then(class_2170.method_9247("list").executes(c -> {
            List<NpcAction> list = actions(c);
            if (list.isEmpty()) {
                return ok(c, "No <yellow>" + trigger(c).id() + "</yellow> actions.");
            }
            msg(c.getSource(), "<yellow>" + trigger(c).id() + "</yellow> actions of <yellow>" + npc(c).data().name + "</yellow>:");
            // Printed numbers are 1-based, matching the indexes the other verbs accept. n is a
            // fresh local so each lambda captures its own number.
            for (int i = 0; i < list.size(); i++) {
                NpcAction a = list.get(i);
                int n = i + 1;
                c.getSource().method_9226(() -> class_2561.method_43470(" " + n + ". ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(a.type).method_27692(class_124.field_1054))
                    .method_10852(class_2561.method_43470(a.value == null ? "" : " " + a.value).method_27692(class_124.field_1068)), false);
            }
            // The command result is the number of actions listed.
            return list.size();
        }));
        trigger.then(class_2170.method_9247("execute").executes(c -> {
            class_3222 player = c.getSource().method_9207();
            // Calls Npc.execute with the executing player and the parsed trigger, so this verb
            // needs a player source.
            npc(c).execute(player, trigger(c));
            return 1;
        }));
        return trigger;
    }

    /**
     * A verb's edit. It receives the freshly built action, may throw, for example for a bad index,
     * and returns the success reply that applyAction sends.
     */
    private interface ActionEdit {
        String apply(CommandContext<class_2168> c, NpcAction action) throws CommandSyntaxException;
    }

    /**
     * Shared "action_type [value]" tail for add, add_before, add_after and set. Without the value
     * argument, applyAction is given null.
     */
    private static ArgumentBuilder<class_2168, ?> actionArgs(ActionEdit edit) {
        return class_2170.method_9244("action_type", StringArgumentType.word()).suggests(ACTION_TYPES)
            .executes(c -> applyAction(c, edit, null))
            .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                .executes(c -> applyAction(c, edit, StringArgumentType.getString(c, "value"))));
    }

    private static int applyAction(CommandContext<class_2168> c, ActionEdit edit, String value)
        throws CommandSyntaxException {
        // Checks the trigger before the action type, so an unknown trigger is the first error
        // reported. The result is discarded here because the edit resolves it again through
        // actions(c).
        trigger(c); // validate early
        String typeId = StringArgumentType.getString(c, "action_type");
        ActionType type = ActionType.byId(typeId);
        if (type == null) {
            throw error("Unknown action type: " + typeId);
        }
        // A type that requires a value rejects both a missing and an all-whitespace value.
        if (type.requiresValue() && (value == null || value.isBlank())) {
            throw error("The " + type.id() + " action needs a value.");
        }
        // For types without a required value, any typed value is dropped and stored as null.
        String message = edit.apply(c, new NpcAction(type, type.requiresValue() ? value : null));
        // Saves only after the edit returns, so an edit that throws, such as one with an
        // out-of-range index, is not saved.
        save();
        return ok(c, message);
    }

    // ========== Subcommand implementations ==========

    private static int help(class_2168 src) {
        // Prints a heading with the mod version, then one line per command.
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
        // "<" is escaped so placeholders such as "<name>" show literally instead of being parsed
        // as tags.
        for (String line : lines) {
            src.method_9226(() -> Text.parse(" <gray>/npc</gray> <yellow>" + line.replace("<", "\\<") + "</yellow>"), false);
        }
        return 1;
    }

    private static int create(CommandContext<class_2168> c, String rawType) throws CommandSyntaxException {
        // create needs a player source. The name is validated before the type, so a bad name is
        // reported first.
        class_3222 player = c.getSource().method_9207();
        String name = validNewName(StringArgumentType.getString(c, "name"));
        String type = normalizeType(rawType);
        if (class_1299.method_5898(type).isEmpty()) {
            throw error("Unknown entity type: " + type);
        }
        NpcData data = new NpcData();
        data.id = UUID.randomUUID().toString();
        data.name = name;
        // The creator is stored as the string form of the player's method_5667.
        data.creator = player.method_5667().toString();
        // The NPC starts at the player's world, position and rotation.
        data.world = Compat.levelId((class_3218) player.method_37908());
        data.x = player.method_23317();
        data.y = player.method_23318();
        data.z = player.method_23321();
        data.yaw = player.method_36454();
        data.pitch = player.method_36455();
        data.type = type;
        // If Compat.textures returns a property, its value and signature become the NPC's skin
        // under the player's name. Otherwise the skin stays unset.
        Property own = Compat.textures(player);
        if (own != null) {
            data.skin = new SkinData(player.method_5820(), own.value(), own.signature());
        }
        BelveDorMod.npcs().add(data);
        save();
        return ok(c, "Created NPC <yellow>" + name + "</yellow>. Try <yellow>/npc displayname " + name
            + " \\<text></yellow> or <yellow>/npc action " + name + " right_click add message Hi!</yellow>");
    }

    /**
     * Returns 0 for an empty list and the NPC count otherwise; callers pass the title used as the
     * heading.
     */
    private static int list(class_2168 src, List<Npc> npcs, String title) {
        if (npcs.isEmpty()) {
            msg(src, "There are no NPCs.");
            return 0;
        }
        msg(src, title + " <gray>(" + npcs.size() + ")</gray>:");
        // Sorts by lower-cased name, so "alpha" comes before "Beta".
        for (Npc npc : npcs.stream().sorted(Comparator.comparing(n -> n.data().name.toLowerCase())).toList()) {
            NpcData d = npc.data();
            // Locale.ROOT keeps a dot as the decimal separator. Coordinates show one decimal and
            // types and worlds lose "minecraft:", e.g. "guard zombie, overworld 10.5 64.0 -3.5".
            msg(src, String.format(Locale.ROOT, " <gray>-</gray> <yellow>%s</yellow> <gray>%s, %s %.1f %.1f %.1f</gray>",
                d.name, d.type.replace("minecraft:", ""), d.world.replace("minecraft:", ""),
                d.x, d.y, d.z));
        }
        return npcs.size();
    }

    /**
     * Needs a player source and only considers NPCs whose stored world id equals the player's.
     */
    private static int nearby(CommandContext<class_2168> c, int radius) throws CommandSyntaxException {
        class_3222 player = c.getSource().method_9207();
        String world = Compat.levelId((class_3218) player.method_37908());
        class_243 pos = player.method_19538();
        // method_1025 is compared with radius squared and its square root is printed as blocks, so
        // it is used as a squared distance. Radius 20 keeps values up to 400, and results are
        // sorted nearest first.
        List<Npc> list = BelveDorMod.npcs().all().stream()
            .filter(n -> n.data().world.equals(world)
                && n.position().method_1025(pos) <= (double) radius * radius)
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
     * Prints one line per setting. Display name, skin and show-in-tab lines appear only where they
     * apply.
     */
    private static int info(CommandContext<class_2168> c) throws CommandSyntaxException {
        Npc npc = npc(c);
        NpcData d = npc.data();
        class_2168 src = c.getSource();
        msg(src, "Info for <yellow>" + d.name + "</yellow>:");
        line(src, "Type", d.type);
        src.method_9226(() -> Text.parse(" <gray>Display name:</gray> ")
            .method_27661().method_10852(Text.parse(npc.displayNameRaw())), false);
        line(src, "Location", String.format(Locale.ROOT, "%s %.2f %.2f %.2f (%.1f / %.1f)",
            d.world, d.x, d.y, d.z, d.yaw, d.pitch));
        if (npc.isPlayer()) {
            // Skin and tab lines appear only for player NPCs. The mirror flag takes precedence
            // over stored skin data in what is shown.
            line(src, "Skin", d.mirrorSkin ? "@mirror"
                : d.skin == null ? "@none" : d.skin.identifier + (d.skin.slim ? " (slim)" : ""));
            line(src, "Show in tab", String.valueOf(d.showInTab));
        }
        line(src, "Glowing", d.glowing ? d.glowingColor : "disabled");
        // turnDistance() and visibilityDistance() come from the Npc and are cast to int, which
        // drops any fraction.
        line(src, "Turn to player", d.turnToPlayer + " (distance " + (int) npc.turnDistance() + ")");
        line(src, "Collidable", String.valueOf(d.collidable));
        line(src, "Scale", String.valueOf(d.scale));
        line(src, "Visibility distance", String.valueOf((int) npc.visibilityDistance()));
        line(src, "Interaction cooldown", d.interactionCooldown <= 0f ? "disabled" : d.interactionCooldown + "s");
        line(src, "Equipment", npc.equipment().isEmpty() ? "none"
            : String.join(", ", npc.equipment().keySet().stream().map(class_1304::method_5923).toList()));
        line(src, "Attributes", d.attributes.isEmpty() ? "none" : d.attributes.toString());
        if (d.nbt != null) {
            line(src, "NBT", d.nbt);
        }
        if (npc.looksError() != null) {
            line(src, "Looks problem", npc.looksError());
        }
        // The total counts every trigger, but the breakdown lists only non-empty ones, e.g. "3
        // (right_click: 2, left_click: 1)".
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
        // "--slim" is recognised only as a suffix. It is cut off and the rest trimmed, so "Steve
        // --slim" fetches "Steve" with slim set.
        if (input.endsWith("--slim")) {
            slim = true;
            input = input.substring(0, input.length() - "--slim".length()).trim();
        }
        // Non-player NPCs still get the skin stored; this line is only a note.
        if (!npc.isPlayer()) {
            msg(c.getSource(), "<yellow>Note:</yellow> skins only show on player NPCs (use /npc type "
                + npc.data().name + " player).");
        }
        if (input.equalsIgnoreCase("@none")) {
            // "@none" clears both the stored skin and the mirror flag.
            return update(c, d -> {
                d.skin = null;
                d.mirrorSkin = false;
            }, "Skin removed.");
        }
        if (input.equalsIgnoreCase("@mirror")) {
            // "@mirror" only sets the flag and leaves any stored skin data in place.
            return update(c, d -> d.mirrorSkin = true, "Every player now sees their own skin.");
        }
        class_2168 src = c.getSource();
        String identifier = input;
        msg(src, "Fetching skin <yellow>" + identifier + "</yellow>...");
        MinecraftServer server = src.method_9211();
        // The fetch is asynchronous, so this method returns 1 at once. The completion callback is
        // handed to server.execute so that NPC data is only touched on the server thread.
        SkinFetcher.fetch(identifier, slim).whenComplete((skin, err) -> server.execute(() -> {
            if (err != null) {
                // whenComplete may pass a wrapping exception, so its cause is shown when there is
                // one.
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                src.method_9213(Text.parse(PREFIX + "<red>Could not fetch skin: " + cause.getMessage()));
                return;
            }
            // The NPC is looked up again by name. If none is found by the time the fetch
            // completes, the skin is dropped without any message.
            Npc current = BelveDorMod.npcs().get(npc.data().name);
            if (current == null) {
                return;
            }
            current.data().skin = skin;
            // A fetched skin turns mirroring off, so the new skin is the one shown.
            current.data().mirrorSkin = false;
            // Only refresh() runs here, not reload() as in update().
            current.refresh();
            save();
            msg(src, "Skin of <yellow>" + current.data().name + "</yellow> set to <yellow>" + identifier + "</yellow>.");
        }));
        return 1;
    }

    private static int setEquipment(CommandContext<class_2168> c, class_1799 stack) throws CommandSyntaxException {
        Npc npc = npc(c);
        String slotName = StringArgumentType.getString(c, "slot");
        // Npc.slot resolves the typed name; an unknown name is an error and nothing is changed.
        class_1304 slot = Npc.slot(slotName);
        if (slot == null) {
            throw error("Unknown slot: " + slotName);
        }
        npc.setEquipment(slot, stack);
        npc.refresh();
        save();
        // method_7960 decides between the "cleared" and "set" replies, so setting "air" reports a
        // cleared slot.
        return ok(c, stack.method_7960() ? "Cleared slot <yellow>" + slot.method_5923() + "</yellow>."
            : "Set <yellow>" + slot.method_5923() + "</yellow> to <yellow>" + stack.method_7964().getString() + "</yellow>.");
    }

    /**
     * Overwrites world, position and rotation in one step, then refreshes and saves without
     * calling reload().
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
     * Reads one boolean setting for toggle().
     */
    private interface Getter {
        boolean get(NpcData d);
    }

    /**
     * Writes one boolean setting for toggle().
     */
    private interface Setter {
        void set(NpcData d, boolean value);
    }

    /**
     * Builds a boolean subcommand from an accessor pair. Both branches go through update(), so the
     * NPC is reloaded, refreshed and saved.
     */
    private static LiteralArgumentBuilder<class_2168> toggle(String literal, Getter getter,
                                                             Setter setter, String label) {
        return class_2170.method_9247(literal).then(npcArg()
            .executes(c -> {
                // The new value is computed from the current data before update(), then applied as
                // a fixed value, e.g. collidable true becomes false.
                boolean value = !getter.get(npc(c).data());
                return update(c, d -> setter.set(d, value), label + ": <yellow>" + value + "</yellow>.");
            })
            .then(class_2170.method_9244("state", BoolArgumentType.bool())
                .executes(c -> {
                    boolean value = BoolArgumentType.getBool(c, "state");
                    return update(c, d -> setter.set(d, value), label + ": <yellow>" + value + "</yellow>.");
                })));
    }

    /**
     * The order is change, reload(), refresh(), save(), so the Npc rebuilds from the edited data
     * before anything is written. The NPC is resolved once and the change applies to its live data
     * object.
     */
    private static int update(CommandContext<class_2168> c, Consumer<NpcData> change, String message)
        throws CommandSyntaxException {
        Npc npc = npc(c);
        change.accept(npc.data());
        npc.reload();
        npc.refresh();
        save();
        // Only the bare glowing toggle passes null; the reply is built after the change, so it
        // shows the new state.
        if (message == null) {
            message = "Glowing: <yellow>" + npc.data().glowing + "</yellow>.";
        }
        return ok(c, message);
    }

    /**
     * Only informs: a looks problem is sent as a note and never throws.
     */
    private static void warnLooks(CommandContext<class_2168> c) throws CommandSyntaxException {
        String problem = npc(c).looksError();
        if (problem != null) {
            msg(c.getSource(), "<yellow>Note:</yellow> " + problem);
        }
    }

    // ========== Helpers ==========

    private static RequiredArgumentBuilder<class_2168, String> npcArg() {
        // The name is a single word, so NPC names with spaces cannot be addressed; VALID_NAME
        // keeps new names within this form.
        return class_2170.method_9244("npc", StringArgumentType.word()).suggests(NPCS);
    }

    /**
     * A fresh registry lookup on every call. Handlers that call npc(c) more than once look the NPC
     * up each time.
     */
    private static Npc npc(CommandContext<class_2168> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "npc");
        Npc npc = BelveDorMod.npcs().get(name);
        if (npc == null) {
            throw error("No NPC named " + name + ".");
        }
        return npc;
    }

    /**
     * Resolves the "trigger" argument or throws an error listing the accepted ids.
     */
    private static ActionTrigger trigger(CommandContext<class_2168> c) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "trigger");
        ActionTrigger trigger = ActionTrigger.byId(id);
        if (trigger == null) {
            throw error("Unknown trigger: " + id + ". Use any_click, left_click, right_click or custom.");
        }
        return trigger;
    }

    /**
     * Returns the list stored in NpcData for the trigger's id; the verbs edit the list it returns.
     */
    private static List<NpcAction> actions(CommandContext<class_2168> c) throws CommandSyntaxException {
        return npc(c).data().actions(trigger(c).id());
    }

    private static int index(CommandContext<class_2168> c, List<NpcAction> list) throws CommandSyntaxException {
        // Converts the 1-based argument to 0-based. Brigadier already enforces at least 1, so only
        // the upper bound matters: index 5 on 3 actions gives "There is no action #5 (3 actions)."
        int i = IntegerArgumentType.getInteger(c, "index") - 1;
        if (i < 0 || i >= list.size()) {
            throw error("There is no action #" + (i + 1) + " (" + list.size() + " actions).");
        }
        return i;
    }

    private static String validNewName(String name) throws CommandSyntaxException {
        // The format is checked before uniqueness, so an invalid name never reaches the registry
        // lookup.
        if (!VALID_NAME.matcher(name).matches()) {
            throw error("Names may only contain letters, numbers, _ and -.");
        }
        if (BelveDorMod.npcs().get(name) != null) {
            throw error("An NPC named " + name + " already exists.");
        }
        return name;
    }

    private static String normalizeType(String type) {
        // Trims and lower-cases, then adds "minecraft:" only when no namespace is given. "Zombie"
        // becomes "minecraft:zombie" and "mymod:thing" is left as is.
        type = type.trim().toLowerCase(Locale.ROOT);
        return type.contains(":") ? type : "minecraft:" + type;
    }

    private static void save() {
        // Persists the whole registry, not just the NPC that changed.
        BelveDorMod.npcs().save();
    }

    /**
     * Package-private, so other classes in this package can reply with the same prefix. The
     * "<gray>" tag is left open, so it colours the rest of the message.
     */
    static void msg(class_2168 src, String miniMessage) {
        src.method_9226(() -> Text.parse(PREFIX + "<gray>" + miniMessage), false);
    }

    /**
     * Key and value are plain-text components, not markup, so values containing "<" show
     * literally.
     */
    private static void line(class_2168 src, String key, String value) {
        src.method_9226(() -> class_2561.method_43470(" " + key + ": ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(value).method_27692(class_124.field_1068)), false);
    }

    /**
     * Every successful reply returns 1 as the command result.
     */
    private static int ok(CommandContext<class_2168> c, String message) {
        msg(c.getSource(), message);
        return 1;
    }

    /**
     * Returns rather than throws, so callers write "throw error(...)". The message is red markup
     * parsed by Text.parse.
     */
    private static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(Text.parse("<red>" + message)).create();
    }
}
