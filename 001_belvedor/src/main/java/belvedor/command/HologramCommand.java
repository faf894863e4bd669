/*
 * Registers the /hologram command tree with Brigadier and carries out each subcommand against the
 * shared hologram registry returned by BelveDorMod.holograms(). Most editing subcommands resolve
 * the hologram name argument through holo, change its HologramData inside update, then refresh the
 * live hologram, save the registry and reply, in that order. Create, copy and rename check new
 * names with validNewName before touching the registry. Failures are thrown as
 * CommandSyntaxException built by error, and successes reply through ok, which makes the command
 * return 1. The /holo alias is registered as a redirect to the root node built here.
 */
package belvedor.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2181;
import net.minecraft.class_2277;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import belvedor.Compat;
import belvedor.BelveDorMod;
import belvedor.Permissions;
import belvedor.hologram.Hologram;
import belvedor.hologram.HologramData;
import belvedor.text.Text;

/**
 * {@code /hologram} (alias {@code /holo}): create and configure holograms.
 */
public final class HologramCommand {

    /**
     * The whole name must match: 1 to 64 ASCII letters, digits, underscores or hyphens, so
     * "lobby-1" passes while "lobby 1" or an empty string fails.
     */
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_\\-]{1,64}$");

    /**
     * Streams the registry on every suggestion request, so created, renamed or removed holograms
     * show up without registering the command again.
     */
    private static final SuggestionProvider<class_2168> HOLOGRAMS = (c, b) ->
            class_2172.method_9264(BelveDorMod.holograms().all().stream()
                    .map(h -> h.data().name), b);

    /**
     * Offers the two keywords and one sample hex value, plus the name of each formatting constant
     * for which method_543 is true.
     */
    private static final SuggestionProvider<class_2168> BACKGROUNDS = (c, b) -> {
        // List.of is immutable, so it is copied into an ArrayList before the formatting names are
        // added.
        List<String> out = new ArrayList<>(List.of("default", "transparent", "#80000000"));
        for (class_124 f : class_124.values()) {
            if (f.method_543()) out.add(f.method_537());
        }
        return class_2172.method_9265(out, b);
    };

    /**
     * Getter and Setter let toggle read and write any one boolean field of HologramData through a
     * lambda pair.
     */
    private interface Getter { boolean get(HologramData d); }

    private interface Setter { void set(HologramData d, boolean v); }

    /**
     * Never instantiated; every member is static.
     */
    private HologramCommand() { }

    /**
     * Builds every subcommand under one literal root, then registers it. Both /hologram and /holo
     * pass the same permission node and level 2 to Permissions.check, and either one run without a
     * subcommand prints help.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        var root = class_2170.method_9247("hologram")
                .requires(src -> Permissions.check(src, "npc.command.hologram", 2))
                .executes(c -> help(c.getSource()));

        root.then(class_2170.method_9247("help").executes(c -> help(c.getSource())));

        // With only a name, create gets null text and uses the name as the first line. The greedy
        // text argument takes the rest of the input, so nothing can follow it.
        root.then(class_2170.method_9247("create")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(c -> create(c, null))
                        .then(class_2170.method_9244("text", StringArgumentType.greedyString())
                                .executes(c -> create(c, StringArgumentType.getString(c, "text"))))));

        root.then(class_2170.method_9247("remove")
                .then(holoArg().executes(c -> {
                    // holo throws if the name is unknown, so remove is only ever reached with a
                    // real hologram.
                    Hologram h = holo(c);
                    BelveDorMod.holograms().remove(h);
                    save();
                    return ok(c, "Removed hologram <yellow>" + h.data().name + "</yellow>.");
                })));

        root.then(class_2170.method_9247("copy")
                .then(holoArg().then(class_2170.method_9244("new_name", StringArgumentType.word()).executes(c -> {
                    Hologram h = holo(c);
                    String name = validNewName(StringArgumentType.getString(c, "new_name"));
                    // Serialising and parsing back through GSON gives a separate HologramData with
                    // its own lines list, so later edits to the copy do not reach the source.
                    HologramData copy = BelveDorMod.GSON.fromJson(
                            BelveDorMod.GSON.toJson(h.data()), HologramData.class);
                    // The copy needs its own id; its name has already been checked by validNewName
                    // to be unused.
                    copy.id = UUID.randomUUID().toString();
                    copy.name = name;
                    BelveDorMod.holograms().add(copy);
                    save();
                    return ok(c, "Copied <yellow>" + h.data().name + "</yellow> to <yellow>"
                            + name + "</yellow>.");
                }))));

        root.then(class_2170.method_9247("rename")
                .then(holoArg().then(class_2170.method_9244("new_name", StringArgumentType.word()).executes(c -> {
                    Hologram h = holo(c);
                    // The old name is read before rename so the reply can show both names.
                    String old = h.data().name;
                    BelveDorMod.holograms().rename(h,
                            validNewName(StringArgumentType.getString(c, "new_name")));
                    save();
                    return ok(c, "Renamed <yellow>" + old + "</yellow> to <yellow>"
                            + h.data().name + "</yellow>.");
                }))));

        root.then(class_2170.method_9247("list").executes(c -> {
            // Sorted by lowercased name so case does not split the order. The count is returned as
            // the result, but an empty registry replies through ok and returns 1.
            List<Hologram> all = BelveDorMod.holograms().all().stream()
                    .sorted(Comparator.comparing(h -> h.data().name.toLowerCase()))
                    .toList();
            if (all.isEmpty()) return ok(c, "There are no holograms.");
            NpcCommand.msg(c.getSource(), "All holograms <gray>(" + all.size() + ")</gray>:");
            for (Hologram h : all) {
                HologramData d = h.data();
                // The "minecraft:" prefix is dropped, so "minecraft:overworld" prints as
                // "overworld". Locale.ROOT keeps the decimal separator a dot, giving coordinates
                // such as "12.5".
                NpcCommand.msg(c.getSource(), String.format(Locale.ROOT,
                        " <gray>-</gray> <yellow>%s</yellow> <gray>%s %.1f %.1f %.1f</gray>",
                        d.name, d.world.replace("minecraft:", ""), d.x, d.y, d.z));
            }
            return all.size();
        }));

        // Without an argument the radius is 20 blocks; an explicit radius must be at least 1.
        root.then(class_2170.method_9247("nearby")
                .executes(c -> nearby(c, 20))
                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1))
                        .executes(c -> nearby(c, IntegerArgumentType.getInteger(c, "radius")))));

        root.then(class_2170.method_9247("info").then(holoArg().executes(HologramCommand::info)));

        // editing lines
        root.then(class_2170.method_9247("text")
                .then(holoArg()
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("text", StringArgumentType.greedyString())
                                        .executes(c -> {
                                            String text = StringArgumentType.getString(c, "text");
                                            return update(c, d -> d.lines.add(text),
                                                    "Added line " + (holo(c).data().lines.size() + 1) + ".");
                                        })))
                        .then(class_2170.method_9247("set")
                                .then(class_2170.method_9244("line", IntegerArgumentType.integer(1))
                                        .then(class_2170.method_9244("text", StringArgumentType.greedyString())
                                                .executes(c -> {
                                                    // line returns a zero-based index already checked
                                                    // against the current size, so d.lines.set cannot go
                                                    // out of range.
                                                    int line = line(c, false);
                                                    String text = StringArgumentType.getString(c, "text");
                                                    return update(c, d -> d.lines.set(line, text),
                                                            "Line " + (line + 1) + " set.");
                                                }))))
                        .then(class_2170.method_9247("insert")
                                .then(class_2170.method_9244("line", IntegerArgumentType.integer(1))
                                        .then(class_2170.method_9244("text", StringArgumentType.greedyString())
                                                .executes(c -> {
                                                    // Here line allows the index equal to size, so
                                                    // inserting at one past the last line appends.
                                                    int line = line(c, true);
                                                    String text = StringArgumentType.getString(c, "text");
                                                    return update(c, d -> d.lines.add(line, text),
                                                            "Inserted line " + (line + 1) + ".");
                                                }))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("line", IntegerArgumentType.integer(1))
                                        .executes(c -> {
                                            int line = line(c, false);
                                            return update(c, d -> d.lines.remove(line),
                                                    "Removed line " + (line + 1) + ".");
                                        })))
                        .then(class_2170.method_9247("clear")
                                .executes(c -> update(c, d -> d.lines.clear(),
                                        "All lines removed.")))));

        // appearance
        root.then(class_2170.method_9247("billboard")
                .then(holoArg().then(class_2170.method_9244("mode", StringArgumentType.word())
                        .suggests((c, b) -> class_2172.method_9265(Hologram.BILLBOARDS, b))
                        .executes(c -> {
                            // Lowercased before the check, so "Fixed" is accepted and stored as
                            // "fixed".
                            String mode = StringArgumentType.getString(c, "mode").toLowerCase(Locale.ROOT);
                            if (!Hologram.BILLBOARDS.contains(mode))
                                throw error("Billboard must be one of " + String.join(", ", Hologram.BILLBOARDS));
                            return update(c, d -> d.billboard = mode,
                                    "Billboard set to <yellow>" + mode + "</yellow>.");
                        }))));

        root.then(class_2170.method_9247("scale")
                .then(holoArg().then(class_2170.method_9244("factor", FloatArgumentType.floatArg(0.0625f, 16f))
                        .executes(c -> {
                            // Brigadier has already limited the factor to 0.0625 through 16, so no
                            // further range check is needed.
                            float scale = FloatArgumentType.getFloat(c, "factor");
                            return update(c, d -> d.scale = scale,
                                    "Scale set to <yellow>" + scale + "</yellow>.");
                        }))));

        root.then(class_2170.method_9247("background")
                .then(holoArg().then(class_2170.method_9244("background", StringArgumentType.greedyString())
                        .suggests(BACKGROUNDS)
                        .executes(c -> {
                            // Trimmed and lowercased before checking, so a hex value is stored in
                            // lower case, for example "#80000000".
                            String value = StringArgumentType.getString(c, "background")
                                    .trim().toLowerCase(Locale.ROOT);
                            try {
                                // The return value is ignored; the call only rejects bad input,
                                // and its exception message becomes the player's error. The value
                                // is stored only if it passes.
                                Hologram.background(value); // validates
                            } catch (IllegalArgumentException ex) {
                                throw error(ex.getMessage());
                            }
                            return update(c, d -> d.background = value,
                                    "Background set to <yellow>" + value + "</yellow>.");
                        }))));

        // Each toggle is a separate literal built by toggle; the lambdas pick which boolean field
        // of HologramData it flips or sets.
        root.then(toggle("shadow", d -> d.textShadow, (d, v) -> d.textShadow = v, "Text shadow"));
        root.then(toggle("see_through", d -> d.seeThrough, (d, v) -> d.seeThrough = v, "See through blocks"));

        root.then(class_2170.method_9247("alignment")
                .then(holoArg().then(class_2170.method_9244("alignment", StringArgumentType.word())
                        .suggests((c, b) -> class_2172.method_9265(Hologram.ALIGNMENTS, b))
                        .executes(c -> {
                            // Lowercased so "Left" is accepted and stored as "left".
                            String value = StringArgumentType.getString(c, "alignment")
                                    .toLowerCase(Locale.ROOT);
                            if (!Hologram.ALIGNMENTS.contains(value))
                                throw error("Alignment must be center, left or right");
                            return update(c, d -> d.alignment = value,
                                    "Alignment set to <yellow>" + value + "</yellow>.");
                        }))));

        root.then(class_2170.method_9247("line_width")
                .then(holoArg().then(class_2170.method_9244("pixels", IntegerArgumentType.integer(10, 2000))
                        .executes(c -> {
                            // Brigadier limits the width to 10 through 2000 pixels before this
                            // runs.
                            int width = IntegerArgumentType.getInteger(c, "pixels");
                            return update(c, d -> d.lineWidth = width,
                                    "Line width set to <yellow>" + width + "</yellow>.");
                        }))));

        root.then(class_2170.method_9247("visibility_distance")
                .then(holoArg().then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 512))
                        .executes(c -> {
                            // Brigadier limits the distance to 1 through 512 blocks before this
                            // runs.
                            int dist = IntegerArgumentType.getInteger(c, "distance");
                            return update(c, d -> d.visibilityDistance = dist,
                                    "Visibility distance set to <yellow>" + dist + "</yellow>.");
                        }))));

        root.then(class_2170.method_9247("update_interval")
                .then(holoArg().then(class_2170.method_9244("seconds", StringArgumentType.word())
                        .suggests((c, b) -> class_2172.method_9265(List.of("disabled", "1", "5", "30"), b))
                        .executes(c -> {
                            String raw = StringArgumentType.getString(c, "seconds")
                                    .toLowerCase(Locale.ROOT);
                            int seconds;
                            // "disabled" and "off" both give 0, which update stores and which info
                            // and the reply treat as updates turned off.
                            if (raw.equals("disabled") || raw.equals("off")) {
                                seconds = 0;
                            } else {
                                try {
                                    // Every 's' is stripped before parsing, so "30s" becomes 30,
                                    // while "abc" fails to parse and is reported as an error.
                                    seconds = Integer.parseInt(raw.replace("s", ""));
                                } catch (NumberFormatException e) {
                                    throw error("Interval must be 'disabled' or whole seconds");
                                }
                                // Parsed values below 1 are refused, so 0 can only come from the
                                // keywords above.
                                if (seconds < 1) throw error("Interval must be at least 1 second");
                            }
                            // The lambda needs an effectively final copy, because seconds is
                            // assigned in more than one branch.
                            int s = seconds;
                            return update(c, d -> d.updateInterval = s,
                                    s == 0 ? "Placeholder updates disabled."
                                            : "Text refreshes every <yellow>" + s + "s</yellow>.");
                        }))));

        // moving
        root.then(class_2170.method_9247("move_here").then(holoArg().executes(c -> {
            // Moves the hologram to the executing player's world and position, takes the same yaw
            // reading that create stores, and resets pitch to 0.
            class_3222 player = c.getSource().method_9207();
            return move(c, (class_3218) player.method_37908(), new class_243(
                    player.method_23317(), player.method_23320(), player.method_23321()),
                    player.method_36454(), 0f);
        })));

        // move_to keeps the hologram's current yaw and pitch. Without the world argument it uses
        // the command source's own level from method_9225.
        root.then(class_2170.method_9247("move_to")
                .then(holoArg()
                        .then(class_2170.method_9244("pos", class_2277.method_9737())
                                .executes(c -> move(c, c.getSource().method_9225(),
                                        class_2277.method_9736(c, "pos"),
                                        holo(c).data().yaw, holo(c).data().pitch))
                                .then(class_2170.method_9244("world", class_2181.method_9288())
                                        .executes(c -> move(c, class_2181.method_9289(c, "world"),
                                                class_2277.method_9736(c, "pos"),
                                                holo(c).data().yaw, holo(c).data().pitch))))));

        // Yaw ranges from -360 to 360 and pitch from -90 to 90; leaving out pitch sets it to 0
        // rather than keeping the old value.
        root.then(class_2170.method_9247("rotate")
                .then(holoArg()
                        .then(class_2170.method_9244("yaw", FloatArgumentType.floatArg(-360f, 360f))
                                .executes(c -> rotate(c, FloatArgumentType.getFloat(c, "yaw"), 0f))
                                .then(class_2170.method_9244("pitch", FloatArgumentType.floatArg(-90f, 90f))
                                        .executes(c -> rotate(c, FloatArgumentType.getFloat(c, "yaw"),
                                                FloatArgumentType.getFloat(c, "pitch")))))));

        root.then(class_2170.method_9247("center").then(holoArg().executes(c -> update(c, d -> {
            // Snaps x and z to the middle of the block and leaves y alone: x 12.8 becomes 12.5,
            // and x -3.2 floors to -4 and becomes -3.5.
            d.x = Math.floor(d.x) + 0.5;
            d.z = Math.floor(d.z) + 0.5;
        }, "Centered on its block."))));

        root.then(class_2170.method_9247("teleport").then(holoArg().executes(c -> {
            Hologram h = holo(c);
            // The world is looked up from the stored id, and a null result stops the command
            // before any teleport is tried.
            class_3218 level = BelveDorMod.level(h.data().world);
            if (level == null) throw error("World " + h.data().world + " is not loaded.");
            Compat.teleport(c.getSource().method_9207(), level,
                    h.data().x, h.data().y, h.data().z, h.data().yaw, 0f);
            return ok(c, "Teleported to <yellow>" + h.data().name + "</yellow>.");
        })));

        // register returns the root node, which /holo redirects to, so everything typed after
        // /holo is parsed by the /hologram subcommands. The alias's own executes only covers a
        // bare /holo.
        LiteralCommandNode<class_2168> node = dispatcher.register(root);
        dispatcher.register(class_2170.method_9247("holo")
                .requires(src -> Permissions.check(src, "npc.command.hologram", 2))
                .executes(c -> help(c.getSource()))
                .redirect(node));
    }

    // ---- subcommand implementations ---------------------------------------

    private static int help(class_2168 src) {
        // Prints a header and then one usage line per entry; none of these lines depend on the
        // registry.
        NpcCommand.msg(src, "Hologram commands <gray>(/hologram or /holo)</gray>");
        String[] lines = {
                "create <name> [text]",
                "remove <hologram>",
                "copy <hologram> <new_name>",
                "rename <hologram> <new_name>",
                "list",
                "nearby [radius]",
                "info <hologram>",
                "text <hologram> <add|set|insert|remove|clear>",
                "billboard <hologram> <center|fixed|vertical|horizontal>",
                "scale <hologram> <factor>",
                "background <hologram> <default|transparent|#AARRGGBB|colour>",
                "shadow <hologram> [state]",
                "see_through <hologram> [state]",
                "alignment <hologram> <center|left|right>",
                "line_width <hologram> <pixels>",
                "visibility_distance <hologram> <blocks>",
                "update_interval <hologram> <disabled|seconds>",
                "move_here <hologram>",
                "move_to <hologram> <x y z> [world]",
                "rotate <hologram> <yaw> [pitch]",
                "center <hologram>",
                "teleport <hologram>"
        };
        for (String line : lines) {
            // Escape '<' so the usage placeholders are not parsed as tags.
            src.method_9226(() -> Text.parse(
                    " <gray>/holo</gray> <yellow>" + line.replace("<", "\\<") + "</yellow>"), false);
        }
        // Always reports success with a result of 1.
        return 1;
    }

    private static int create(CommandContext<class_2168> c, String text)
            throws CommandSyntaxException {
        // The new hologram's world, x, y, z and yaw are read from the executing player; pitch
        // keeps whatever value HologramData starts with.
        class_3222 player = c.getSource().method_9207();
        // The name is checked for format and uniqueness before anything is built, so a refused
        // name leaves the registry untouched.
        String name = validNewName(StringArgumentType.getString(c, "name"));
        HologramData d = new HologramData();
        d.id = UUID.randomUUID().toString();
        d.name = name;
        d.world = Compat.levelId((class_3218) player.method_37908());
        d.x = player.method_23317();
        d.y = player.method_23320();
        d.z = player.method_23321();
        d.yaw = player.method_36454();
        // A new hologram always starts with exactly one line: the given text, or the name when no
        // text was typed.
        d.lines.add(text == null ? name : text);
        BelveDorMod.holograms().add(d);
        save();
        // The backslash escapes the tag opener so "<text>" shows literally, as in help.
        return ok(c, "Created hologram <yellow>" + name
                + "</yellow>. Add lines with <yellow>/holo text " + name
                + " add \\<text></yellow>");
    }

    private static int nearby(CommandContext<class_2168> c, int radius)
            throws CommandSyntaxException {
        class_3222 player = c.getSource().method_9207();
        String world = Compat.levelId((class_3218) player.method_37908());
        class_243 pos = player.method_19538();
        // Keeps holograms in the player's world whose squared distance is within radius squared,
        // which avoids a square root per check. With radius 20 the limit is 400, so one 15 blocks
        // away (225) is kept. The list is sorted nearest first, and the square root is taken only
        // for display.
        List<Hologram> list = BelveDorMod.holograms().all().stream()
                .filter(h -> h.data().world.equals(world)
                        && h.position().method_1025(pos) <= (double) radius * radius)
                .sorted(Comparator.comparingDouble(h -> h.position().method_1025(pos)))
                .toList();
        if (list.isEmpty()) return ok(c, "No holograms within " + radius + " blocks.");
        NpcCommand.msg(c.getSource(), "Holograms within " + radius + " blocks:");
        for (Hologram h : list) {
            NpcCommand.msg(c.getSource(), String.format(Locale.ROOT, " <gray>-</gray> <yellow>%s</yellow> <gray>%.1f blocks away</gray>",
                    h.data().name, Math.sqrt(h.position().method_1025(pos))));
        }
        // Returns the number of holograms listed; an empty result replies through ok and returns
        // 1.
        return list.size();
    }

    private static int info(CommandContext<class_2168> c) throws CommandSyntaxException {
        HologramData d = holo(c).data();
        class_2168 src = c.getSource();
        NpcCommand.msg(src, "Info for hologram <yellow>" + d.name + "</yellow>:");
        for (int i = 0; i < d.lines.size(); i++) {
            int n = i + 1;
            String raw = d.lines.get(i);
            // The number prefix and the stored line are parsed separately and joined, so each line
            // is shown rendered from its markup.
            src.method_9226(() -> Text.parse(" <gray>" + n + ".</gray> ").method_27661()
                    .method_10852(Text.parse(raw)), false);
        }
        info(src, "Location", String.format(Locale.ROOT, "%s %.2f %.2f %.2f (%.1f / %.1f)",
                d.world, d.x, d.y, d.z, d.yaw, d.pitch));
        info(src, "Billboard", d.billboard);
        info(src, "Scale", String.valueOf(d.scale));
        info(src, "Background", d.background);
        info(src, "Text shadow", String.valueOf(d.textShadow));
        info(src, "See through", String.valueOf(d.seeThrough));
        info(src, "Alignment", d.alignment);
        info(src, "Line width", String.valueOf(d.lineWidth));
        // Shown from Hologram.visibilityDistance() rather than the raw data field, truncated to a
        // whole number.
        info(src, "Visibility distance", String.valueOf((int) holo(c).visibilityDistance()));
        // Any interval of 0 or less is shown as "disabled".
        info(src, "Update interval", d.updateInterval <= 0 ? "disabled" : d.updateInterval + "s");
        return 1;
    }

    private static int move(CommandContext<class_2168> c, class_3218 level, class_243 pos,
                            float yaw, float pitch) throws CommandSyntaxException {
        // The world id, coordinates, yaw and pitch are all replaced in one update, so one refresh
        // and one save cover the whole move.
        return update(c, d -> {
            d.world = Compat.levelId(level);
            d.x = pos.field_1352;
            d.y = pos.field_1351;
            d.z = pos.field_1350;
            d.yaw = yaw;
            d.pitch = pitch;
        }, "Moved <yellow>" + holo(c).data().name + "</yellow>.");
    }

    private static int rotate(CommandContext<class_2168> c, float yaw, float pitch)
            throws CommandSyntaxException {
        HologramData d = holo(c).data();
        // When billboard is "center" the reply adds a hint that rotation is not visible, but the
        // yaw and pitch are still saved.
        String hint = d.billboard.equals("center")
                ? " <gray>(only visible with billboard fixed, vertical or horizontal)</gray>" : "";
        return update(c, dd -> {
            dd.yaw = yaw;
            dd.pitch = pitch;
        }, "Rotation set to <yellow>" + yaw + " " + pitch + "</yellow>." + hint);
    }

    // ---- plumbing ---------------------------------------------------------

    private static LiteralArgumentBuilder<class_2168> toggle(String literal,
            Getter getter, Setter setter, String label) {
        return class_2170.method_9247(literal)
                .then(holoArg()
                        .executes(c -> {
                            // Without a state argument the current value is read and inverted when
                            // the command runs; it is computed before update so the lambda
                            // captures a fixed value.
                            boolean value = !getter.get(holo(c).data());
                            return update(c, d -> setter.set(d, value),
                                    label + ": <yellow>" + value + "</yellow>.");
                        })
                        .then(class_2170.method_9244("state", BoolArgumentType.bool()).executes(c -> {
                            // An explicit state is stored as given, even if it matches the current
                            // value.
                            boolean value = BoolArgumentType.getBool(c, "state");
                            return update(c, d -> setter.set(d, value),
                                    label + ": <yellow>" + value + "</yellow>.");
                        })));
    }

    /** Applies a change, refreshes the live display and persists. */
    private static int update(CommandContext<class_2168> c, Consumer<HologramData> change,
                              String message) throws CommandSyntaxException {
        // Order matters: holo throws before anything changes, the data is changed, refresh shows
        // the change live, and only then is the registry saved and a reply sent.
        Hologram h = holo(c);
        change.accept(h.data());
        h.refresh();
        save();
        return ok(c, message);
    }

    private static RequiredArgumentBuilder<class_2168, String> holoArg() {
        // Every subcommand names this argument "hologram", which is the name holo reads back.
        return class_2170.method_9244("hologram", StringArgumentType.word()).suggests(HOLOGRAMS);
    }

    private static Hologram holo(CommandContext<class_2168> c)
            throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "hologram");
        Hologram h = BelveDorMod.holograms().get(name);
        if (h == null) throw error("No hologram named " + name + ".");
        return h;
    }

    /** Validates the {@code line} argument, returning its zero-based index. */
    private static int line(CommandContext<class_2168> c, boolean insert)
            throws CommandSyntaxException {
        // Converts the one-based argument to an index and checks it against the current line
        // count.
        int size = holo(c).data().lines.size();
        int i = IntegerArgumentType.getInteger(c, "line") - 1;
        if (i < 0 || i > size || (!insert && i == size)) {
            throw error("There is no line " + (i + 1) + " (" + size + " lines).");
        }
        return i;
    }

    private static String validNewName(String name) throws CommandSyntaxException {
        // Checks the format first, so a malformed name is reported even if it would also clash.
        if (!VALID_NAME.matcher(name).matches()) {
            throw error("Names may only contain letters, numbers, _ and -.");
        }
        // A name already held by an existing hologram is refused, so new, copied or renamed
        // holograms cannot take a name that get already resolves.
        if (BelveDorMod.holograms().get(name) != null) {
            throw error("A hologram named " + name + " already exists.");
        }
        return name;
    }

    private static void save() {
        // Called after every successful change, so each edit is written through the registry's
        // save.
        BelveDorMod.holograms().save();
    }

    private static void info(class_2168 src, String key, String value) {
        // The key and the value are given two different fixed formatting styles from class_124.
        src.method_9226(() -> class_2561.method_43470(" " + key + ": ")
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(value).method_27692(class_124.field_1068)), false);
    }

    /**
     * Sends the message through NpcCommand.msg and returns 1 as the command's success count.
     */
    private static int ok(CommandContext<class_2168> c, String message) {
        NpcCommand.msg(c.getSource(), message);
        return 1;
    }

    private static CommandSyntaxException error(String message) {
        // The message is parsed as markup with a red prefix, so an error can itself contain tags,
        // and the exception carries the parsed text.
        return new SimpleCommandExceptionType(Text.parse("<red>" + message)).create();
    }
}
