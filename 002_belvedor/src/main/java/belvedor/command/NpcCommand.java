/*
 * Builds and registers a Brigadier command tree rooted at the "npc" literal that creates,
 * inspects, edits, moves and scripts the NPCs held in the registry returned by BelveDorMod.npcs().
 * Nearly every leaf resolves its target with npc(ctx), which looks up the "npc" word argument by
 * name and throws a red CommandSyntaxException if no NPC matches. Most edits go through update,
 * which mutates the NpcData, calls reload and refresh, and then saves the whole registry. Feedback
 * is built as MiniMessage behind a shared prefix, and ok returns 1 as the Brigadier result. Skin
 * changes are asynchronous: the fetch finishes later and its result is applied through
 * server.execute.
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
 * The /npc command tree, built with Brigadier. Messages are MiniMessage with a shared prefix.
 */
public final class NpcCommand {

  /**
   * Prepended by msg and by the skin-fetch error path. Text appended after it continues inside a
   * <gray> tag that msg opens, so unstyled message text shows in gray.
   */
  private static final String PREFIX =
      "<gradient:#ff9c00:#ffd000>NPCs</gradient> <dark_gray>»</dark_gray> ";

  /**
   * Anchored, so the whole name must be 1 to 64 ASCII letters, digits, underscores or hyphens.
   * StringArgumentType.word() alone also lets '.' and '+' through, so "guard.1" parses as a word
   * but is rejected here, while "guard_1" passes.
   */
  private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_\\-]{1,64}$");

  /**
   * The three attributes handled in this class come first, followed by MobLooks.ATTRIBUTES in
   * their own order. The same list drives name suggestions, the membership check in "attribute
   * set" and the "Available:" text in error and list messages.
   */
  private static final List<String> ATTRIBUTES =
      Stream.concat(
              Stream.of("pose", "invisible", "on_fire"),
              MobLooks.ATTRIBUTES.stream())
          .toList();

  /**
   * Streams the names of every NPC each time suggestions are requested, so NPCs created or renamed
   * after registration are offered without rebuilding the tree.
   */
  private static final SuggestionProvider<class_2168> NPCS =
      (ctx, builder) ->
          class_2172.method_9264(
              BelveDorMod.npcs().all().stream().map(n -> n.data().name), builder);

  private static final SuggestionProvider<class_2168> TYPES =
      (ctx, builder) -> {
        // Rebuilt on every suggestion request from the registry field_41177 rather than cached.
        List<String> ids = new ArrayList<>();
        for (class_1299<?> type : class_7923.field_41177) {
          // Strips the "minecraft:" namespace so suggestions stay short. For example,
          // "minecraft:zombie" is offered as "zombie", and normalizeType adds the namespace back
          // when the command runs. Ids in any other namespace keep their prefix.
          ids.add(class_7923.field_41177.method_10221(type).toString().replace("minecraft:", ""));
        }
        return class_2172.method_9265(ids, builder);
      };

  /**
   * Offers the id of every ActionTrigger constant. trigger(ctx) checks the typed word against
   * these ids only at execution time.
   */
  private static final SuggestionProvider<class_2168> TRIGGERS =
      (ctx, builder) ->
          class_2172.method_9264(
              Arrays.stream(ActionTrigger.values()).map(ActionTrigger::id), builder);

  /**
   * Offers the id of every ActionType constant. applyAction resolves the word with ActionType.byId
   * and rejects unknown ids.
   */
  private static final SuggestionProvider<class_2168> ACTION_TYPES =
      (ctx, builder) ->
          class_2172.method_9264(
              Arrays.stream(ActionType.values()).map(ActionType::id), builder);

  /**
   * Offers the method_5923 name of each class_1304 constant. The typed word is only checked later,
   * when setEquipment passes it to Npc.slot.
   */
  private static final SuggestionProvider<class_2168> SLOTS =
      (ctx, builder) ->
          class_2172.method_9264(
              Arrays.stream(class_1304.values()).map(class_1304::method_5923), builder);

  private static final SuggestionProvider<class_2168> COLORS =
      (ctx, builder) -> {
        // "disabled" and "true" match the special words the glowing handler accepts. "false" is
        // also accepted there but is not suggested.
        List<String> list = new ArrayList<>(List.of("disabled", "true"));
        for (class_124 formatting : class_124.values()) {
          // Applies the same method_543 test the glowing handler uses when it rejects a color, so
          // the suggested names are the ones that handler accepts.
          if (formatting.method_543()) {
            list.add(formatting.method_537());
          }
        }
        return class_2172.method_9265(list, builder);
      };

  /**
   * Suggests from the fixed ATTRIBUTES list for both "attribute set" and "attribute remove".
   */
  private static final SuggestionProvider<class_2168> ATTRIBUTE_NAMES =
      (ctx, builder) -> class_2172.method_9265(ATTRIBUTES, builder);

  /** Contextual values for /npc attribute set. */
  private static final SuggestionProvider<class_2168> ATTRIBUTE_VALUES =
      (ctx, builder) -> {
        // Reads the already-parsed "attribute" argument from the context, which is why this
        // provider only sits on the "value" node that follows it. The name is not lowercased here,
        // unlike in the execute handler, so "POSE" falls through to the true/false default below.
        String attr = StringArgumentType.getString(ctx, "attribute");
        return switch (attr) {
          // Pose constants are offered in lowercase. The handler uppercases the value again before
          // calling class_4050.valueOf.
          case "pose" -> class_2172.method_9264(
              Arrays.stream(class_4050.values()).map(p -> p.name().toLowerCase(Locale.ROOT)),
              builder);
          // Offers the registry keys with the "minecraft:" namespace removed, in the same way as
          // the type suggestions.
          case "profession" -> class_2172.method_9264(
              class_7923.field_41195.method_10235().stream()
                  .map(k -> k.toString().replace("minecraft:", "")),
              builder);
          case "villager_type" -> class_2172.method_9264(
              class_7923.field_41194.method_10235().stream()
                  .map(k -> k.toString().replace("minecraft:", "")),
              builder);
          // The variant list comes straight from MobLooks. Whether a value fits the NPC's type is
          // decided by MobLooks.validate and, after saving, by looksError.
          case "variant" -> class_2172.method_9265(MobLooks.VARIANT_SUGGESTIONS, builder);
          case "color" -> class_2172.method_9264(
              Arrays.stream(class_1767.values()).map(class_1767::method_7792), builder);
          // Only a hint. The handler passes the value to MobLooks.validate, which decides what is
          // accepted.
          case "size" -> class_2172.method_9265(List.of("1", "2", "3", "4"), builder);
          // Covers invisible, on_fire and every other attribute without a dedicated case.
          // Non-boolean MobLooks attributes therefore get boolean hints here even though their own
          // validation may expect something else.
          default -> class_2172.method_9265(List.of("true", "false"), builder);
        };
      };

  /** Players to borrow a skin from: online players plus @none and @mirror. */
  private static final SuggestionProvider<class_2168> SKINS =
      (ctx, builder) -> {
        // The two keywords come first, followed by the method_5820 name of each entry in
        // method_14571. The skin argument is greedy, so a "--slim" suffix can still follow a
        // suggestion.
        List<String> list = new ArrayList<>(List.of("@none", "@mirror"));
        for (class_3222 player : ctx.getSource().method_9211().method_3760().method_14571()) {
          list.add(player.method_5820());
        }
        return class_2172.method_9265(list, builder);
      };

  /**
   * Only holds static members, so it is never instantiated.
   */
  private NpcCommand() {}

  /**
   * Needs the registries only for the item argument under "equipment set". Every subcommand hangs
   * off one root, so the root's "npc.command" permission check at level 2 applies to all of them.
   * save and reload additionally require "npc.command.admin".
   */
  public static void register(
      CommandDispatcher<class_2168> dispatcher, class_7157 registries) {
    LiteralArgumentBuilder<class_2168> root =
        class_2170.method_9247("npc").requires(src -> Permissions.check(src, "npc.command", 2));
    // A bare "/npc" prints the same help as "/npc help".
    root.executes(ctx -> help(ctx.getSource()));

    root.then(class_2170.method_9247("help").executes(ctx -> help(ctx.getSource())));
    root.then(
        class_2170.method_9247("version")
            .executes(
                ctx ->
                    ok(ctx, "NPCs Fabric <yellow>" + BelveDorMod.VERSION + "</yellow> on Minecraft <yellow>" + BelveDorMod.MINECRAFT + "</yellow>")));
    // Writes the current registry as is. The count in the reply is read after the write.
    root.then(
        class_2170.method_9247("save")
            .requires(src -> Permissions.check(src, "npc.command.admin", 2))
            .executes(
                ctx -> {
                  BelveDorMod.npcs().save();
                  return ok(ctx, "Saved " + BelveDorMod.npcs().all().size() + " NPCs.");
                }));
    root.then(
        class_2170.method_9247("reload")
            .requires(src -> Permissions.check(src, "npc.command.admin", 2))
            .executes(
                ctx -> {
                  // The counts are read after BelveDorMod.reload(), so they show what the reloaded
                  // config contains, not what was loaded before.
                  BelveDorMod.reload();
                  return ok(
                      ctx,
                      "Reloaded config, "
                          + BelveDorMod.npcs().all().size()
                          + " NPCs and "
                          + BelveDorMod.holograms().all().size()
                          + " holograms.");
                }));

    // create
    root.then(
        class_2170.method_9247("create")
            .then(
                class_2170.method_9244("name", StringArgumentType.word())
                    .executes(ctx -> create(ctx, "minecraft:player"))
                    .then(
                        class_2170.method_9244("type", StringArgumentType.greedyString())
                            .suggests(TYPES)
                            .executes(ctx -> create(ctx, StringArgumentType.getString(ctx, "type"))))));

    // management
    root.then(
        class_2170.method_9247("remove")
            .then(
                npcArg()
                    .executes(
                        ctx -> {
                          // Resolving the NPC first means an unknown name fails before anything is
                          // removed.
                          Npc npc = npc(ctx);
                          BelveDorMod.npcs().remove(npc);
                          // Persists straight away, so the removal survives a restart without
                          // "/npc save".
                          save();
                          return ok(ctx, "Removed NPC <yellow>" + npc.data().name + "</yellow>.");
                        })));
    root.then(
        class_2170.method_9247("copy")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("new_name", StringArgumentType.word())
                            .executes(
                                ctx -> {
                                  // The source NPC is resolved before the new name is validated,
                                  // so an unknown source is reported ahead of a bad or taken name.
                                  Npc npc = npc(ctx);
                                  String name = validNewName(StringArgumentType.getString(ctx, "new_name"));
                                  // A GSON round trip builds new NpcData, list and map objects, so
                                  // later edits to the copy's actions, attributes or equipment do
                                  // not reach the original.
                                  NpcData copy =
                                      BelveDorMod.GSON.fromJson(
                                          BelveDorMod.GSON.toJson(npc.data()), NpcData.class);
                                  // A fresh random id replaces the copied one, so the two NPCs do
                                  // not share an id.
                                  copy.id = UUID.randomUUID().toString();
                                  copy.name = name;
                                  // When the source has no display name, the copy gets the
                                  // source's registry name as its display name. The copy therefore
                                  // keeps showing the old name above its head, not its own new
                                  // name.
                                  if (npc.data().displayName == null) {
                                    copy.displayName = npc.data().name;
                                  }
                                  // Adds and saves only after every check has passed, so a failed
                                  // copy leaves the registry unchanged.
                                  BelveDorMod.npcs().add(copy);
                                  save();
                                  return ok(
                                      ctx,
                                      "Copied <yellow>"
                                          + npc.data().name
                                          + "</yellow> to <yellow>"
                                          + name
                                          + "</yellow>.");
                                }))));

    root.then(
        class_2170.method_9247("rename")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("new_name", StringArgumentType.word())
                            .executes(
                                ctx -> {
                                  Npc npc = npc(ctx);
                                  // Captured before the rename call so the reply can still show
                                  // the previous name.
                                  String old = npc.data().name;
                                  String name = validNewName(StringArgumentType.getString(ctx, "new_name"));
                                  // The rename goes through the registry rather than by setting
                                  // data().name directly, and refresh follows. Unlike update,
                                  // reload is not called here.
                                  BelveDorMod.npcs().rename(npc, name);
                                  npc.refresh();
                                  save();
                                  return ok(
                                      ctx,
                                      "Renamed <yellow>"
                                          + old
                                          + "</yellow> to <yellow>"
                                          + name
                                          + "</yellow>.");
                                }))));

    // listing
    root.then(
        class_2170.method_9247("list")
            .executes(
                ctx ->
                    list(
                        ctx.getSource(),
                        BelveDorMod.npcs().all().stream().toList(),
                        "All NPCs"))
            .then(
                class_2170.method_9244("type", StringArgumentType.word())
                    .suggests(TYPES)
                    .executes(
                        ctx -> {
                          // Normalizing lets "zombie", "Zombie" and "minecraft:zombie" all match
                          // the "minecraft:zombie" that create and the type command store. The
                          // comparison itself is exact string equality.
                          String type = normalizeType(StringArgumentType.getString(ctx, "type"));
                          return list(
                              ctx.getSource(),
                              BelveDorMod.npcs().all().stream()
                                  .filter(n -> n.data().type.equals(type))
                                  .toList(),
                              "NPCs of type " + type);
                        })));

    // Defaults to a 20-block radius. IntegerArgumentType.integer(1) makes Brigadier reject radii
    // below 1 before nearby runs.
    root.then(
        class_2170.method_9247("nearby")
            .executes(ctx -> nearby(ctx, 20))
            .then(
                class_2170.method_9244("radius", IntegerArgumentType.integer(1))
                    .executes(ctx -> nearby(ctx, IntegerArgumentType.getInteger(ctx, "radius")))));
    // Looks up the NPC and prints its stored settings through info.
    root.then(class_2170.method_9247("info").then(npcArg().executes(NpcCommand::info)));

    // general settings
    root.then(
        class_2170.method_9247("type")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("type", StringArgumentType.greedyString())
                            .suggests(TYPES)
                            .executes(
                                ctx -> {
                                  // The argument is greedy, so trailing spaces are trimmed here.
                                  // For example, "Zombie " becomes "minecraft:zombie" before the
                                  // lookup.
                                  String type =
                                      normalizeType(StringArgumentType.getString(ctx, "type"));
                                  // An empty result from class_1299.method_5898 means the id is
                                  // unknown. The command then fails without changing the NPC.
                                  if (class_1299.method_5898(type).isEmpty()) {
                                    throw error("Unknown entity type: " + type);
                                  }
                                  return update(
                                      ctx,
                                      d -> d.type = type,
                                      "Type set to <yellow>" + type + "</yellow>.");
                                }))));

    root.then(
        class_2170.method_9247("displayname")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("name", StringArgumentType.greedyString())
                            .suggests((ctx, builder) -> class_2172.method_9265(List.of("@none"), builder))
                            .executes(
                                ctx -> {
                                  String name = StringArgumentType.getString(ctx, "name");
                                  // "@none" is matched case-insensitively and stored as the
                                  // literal "<empty>". The reply branches on that same literal.
                                  // Any other text is stored as typed, MiniMessage tags included.
                                  String value = name.equalsIgnoreCase("@none") ? "<empty>" : name;
                                  // "<reset><gray>" after the user's text stops any formatting it
                                  // opened from spilling onto the closing period.
                                  return update(
                                      ctx,
                                      d -> d.displayName = value,
                                      value.equals("<empty>")
                                          ? "Display name hidden."
                                          : "Display name set to "
                                              + value
                                              + "<reset><gray>.");
                                }))));

    // A greedy argument so that "name --slim" arrives as one string, which skin() splits apart.
    root.then(
        class_2170.method_9247("skin")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("skin", StringArgumentType.greedyString())
                            .suggests(SKINS)
                            .executes(NpcCommand::skin))));

    // Literal children are tried before the item argument when the typed word equals them, so
    // "air" and "hand" pick their branches rather than being parsed as item ids. In the "hand"
    // branch the stack comes from method_6047 of the source's method_9207 and goes through
    // method_7972 before it is stored. The item branch builds its stack with method_9781(1,
    // false).
    root.then(
        class_2170.method_9247("equipment")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9247("set")
                            .then(
                                class_2170.method_9244("slot", StringArgumentType.word())
                                    .suggests(SLOTS)
                                    .then(
                                        class_2170.method_9247("hand")
                                            .executes(
                                                ctx ->
                                                    setEquipment(
                                                        ctx,
                                                        ctx.getSource()
                                                            .method_9207()
                                                            .method_6047()
                                                            .method_7972())))
                                    .then(
                                        class_2170.method_9247("air")
                                            .executes(
                                                ctx ->
                                                    setEquipment(ctx, class_1799.field_8037)))
                                    .then(
                                        class_2170.method_9244("item", class_2287.method_9776(registries))
                                            .executes(
                                                ctx ->
                                                    setEquipment(
                                                        ctx,
                                                        class_2287.method_9777(ctx, "item")
                                                            .method_9781(1, false))))))
                    .then(
                        class_2170.method_9247("clear")
                            .executes(
                                ctx -> {
                                  // Clears the stored map directly and then follows the same
                                  // reload, refresh and save order that update uses.
                                  Npc npc = npc(ctx);
                                  npc.data().equipment.clear();
                                  npc.reload();
                                  npc.refresh();
                                  save();
                                  return ok(
                                      ctx,
                                      "Cleared the equipment of <yellow>"
                                          + npc.data().name
                                          + "</yellow>.");
                                }))
                    .then(
                        class_2170.method_9247("list")
                            .executes(
                                ctx -> {
                                  Npc npc = npc(ctx);
                                  // Reads npc.equipment() rather than the raw data map. The same
                                  // view feeds info's Equipment line.
                                  if (npc.equipment().isEmpty()) {
                                    return ok(
                                        ctx,
                                        "<yellow>" + npc.data().name + "</yellow> has no equipment.");
                                  }
                                  msg(
                                      ctx.getSource(),
                                      "Equipment of <yellow>"
                                          + npc.data().name
                                          + "</yellow>:");
                                  // Each entry is built from text components, so the stack's
                                  // method_7964 component is appended as a component rather than
                                  // being concatenated into MiniMessage and reparsed.
                                  npc.equipment()
                                      .forEach(
                                          (slot, stack) ->
                                              ctx.getSource()
                                                  .method_9226(
                                                      () ->
                                                          class_2561.method_43470(" - " + slot.method_5923() + ": ")
                                                              .method_27692(class_124.field_1080)
                                                              .method_10852(
                                                                  stack
                                                                      .method_7964()
                                                                      .method_27661()
                                                                      .method_27692(class_124.field_1068)),
                                                      false));
                                  // Returns 1 regardless of how many slots were listed.
                                  return 1;
                                }))));

    // With no color argument, glowing flips its state and passes a null message. update then
    // produces the "Glowing: <state>" reply.
    root.then(
        class_2170.method_9247("glowing")
            .then(
                npcArg()
                    .executes(ctx -> update(ctx, d -> d.glowing = !d.glowing, null))
                    .then(
                        class_2170.method_9244("color", StringArgumentType.word())
                            .suggests(COLORS)
                            .executes(
                                ctx -> {
                                  // Lowercased so that "RED" and "red" resolve the same way.
                                  // "disabled" and "false" both switch glowing off.
                                  String value =
                                      StringArgumentType.getString(ctx, "color").toLowerCase(Locale.ROOT);
                                  if (value.equals("disabled") || value.equals("false")) {
                                    return update(ctx, d -> d.glowing = false, "Glowing disabled.");
                                  }
                                  if (value.equals("true")) {
                                    // Turns glowing on but leaves glowingColor unchanged, so a
                                    // previously chosen color comes back.
                                    return update(ctx, d -> d.glowing = true, "Glowing enabled.");
                                  }
                                  // Any other word is looked up with class_124.method_533. Null or
                                  // a failed method_543 check rejects it before the NPC is
                                  // touched.
                                  class_124 color = class_124.method_533(value);
                                  if (color == null || !color.method_543()) {
                                    throw error("Unknown color: " + value);
                                  }
                                  return update(
                                      ctx,
                                      d -> {
                                        // Setting a color also turns glowing on, and the stored
                                        // color is the method_537 name of the resolved value.
                                        d.glowing = true;
                                        d.glowingColor = color.method_537();
                                      },
                                      "Glowing enabled in <"
                                          + color.method_537()
                                          + ">"
                                          + color.method_537()
                                          + "</"
                                          + color.method_537()
                                          + ">.");
                                }))));

    // The four boolean settings share the toggle builder, which gives each a bare form that flips
    // the value and an explicit true/false form.
    root.then(toggle("show_in_tab", d -> d.showInTab, (d, v) -> d.showInTab = v, "Show in tab"));
    root.then(toggle("collidable", d -> d.collidable, (d, v) -> d.collidable = v, "Collidable"));
    root.then(
        toggle(
            "turn_to_player", d -> d.turnToPlayer, (d, v) -> d.turnToPlayer = v, "Turn to player"));
    root.then(
        toggle("mirror_skin", d -> d.mirrorSkin, (d, v) -> d.mirrorSkin = v, "Mirror skin"));

    // FloatArgumentType enforces 0.0625 to 16 inclusive, that is 1/16 to 16 times. Values outside
    // that range fail at parse time.
    root.then(
        class_2170.method_9247("scale")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("factor", FloatArgumentType.floatArg(0.0625F, 16.0F))
                            .executes(
                                ctx -> {
                                  float scale = FloatArgumentType.getFloat(ctx, "factor");
                                  return update(
                                      ctx,
                                      d -> d.scale = scale,
                                      "Scale set to <yellow>" + scale + "</yellow>.");
                                }))));

    root.then(
        class_2170.method_9247("attribute")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9247("set")
                            .then(
                                class_2170.method_9244("attribute", StringArgumentType.word())
                                    .suggests(ATTRIBUTE_NAMES)
                                    .then(
                                        class_2170.method_9244("value", StringArgumentType.greedyString())
                                            .suggests(ATTRIBUTE_VALUES)
                                            .executes(
                                                ctx -> {
                                                  // Both parts are lowercased so they match the
                                                  // ATTRIBUTES entries and the stored values. The
                                                  // value is also trimmed because the greedy argument
                                                  // keeps trailing spaces.
                                                  String attr =
                                                      StringArgumentType.getString(ctx, "attribute")
                                                          .toLowerCase(Locale.ROOT);
                                                  String value =
                                                      StringArgumentType.getString(ctx, "value")
                                                          .trim()
                                                          .toLowerCase(Locale.ROOT);
                                                  // An unknown attribute name is rejected before any
                                                  // value check or change, and the error lists every
                                                  // accepted name.
                                                  if (!ATTRIBUTES.contains(attr)) {
                                                    throw error(
                                                        "Unknown attribute. Available: "
                                                            + String.join(", ", ATTRIBUTES));
                                                  }
                                                  // A pose is valid only if its uppercased form names
                                                  // a class_4050 constant. The value is still stored
                                                  // in lowercase; for example, "foo" fails as
                                                  // valueOf("FOO").
                                                  if (attr.equals("pose")) {
                                                    try {
                                                      class_4050.valueOf(value.toUpperCase(Locale.ROOT));
                                                    } catch (IllegalArgumentException e) {
                                                      throw error("Unknown pose: " + value);
                                                    }
                                                  } else if (!attr.equals("invisible")
                                                      && !attr.equals("on_fire")) {
                                                    // Every attribute other than pose, invisible and
                                                    // on_fire is checked by MobLooks.validate. A
                                                    // non-null result is the error text shown to the
                                                    // sender.
                                                    String problem =
                                                        MobLooks.validate(attr, value);
                                                    if (problem != null) {
                                                      throw error(problem);
                                                    }
                                                  } else if (!value.equals("true")
                                                      && !value.equals("false")) {
                                                    throw error("Value must be true or false");
                                                  }
                                                  // Values are stored as strings in the attributes
                                                  // map. The change is saved before warnLooks runs.
                                                  int result =
                                                      update(
                                                          ctx,
                                                          d -> d.attributes.put(attr, value),
                                                          "Attribute <yellow>"
                                                              + attr
                                                              + "</yellow> set to <yellow>"
                                                              + value
                                                              + "</yellow>.");
                                                  // Runs after update has reloaded the NPC, so
                                                  // looksError reflects the new value. The warning is
                                                  // informational and the command still succeeds.
                                                  warnLooks(ctx);
                                                  return result;
                                                }))))
                    .then(
                        class_2170.method_9247("remove")
                            .then(
                                class_2170.method_9244("attribute", StringArgumentType.word())
                                    .suggests(ATTRIBUTE_NAMES)
                                    .executes(
                                        ctx -> {
                                          String attr =
                                              StringArgumentType.getString(ctx, "attribute")
                                                  .toLowerCase(Locale.ROOT);
                                          // Removing a key that is not present is a no-op on the
                                          // map, but the NPC is still reloaded and saved and the
                                          // success message is still sent.
                                          return update(
                                              ctx,
                                              d -> d.attributes.remove(attr),
                                              "Attribute <yellow>" + attr + "</yellow> removed.");
                                        })))
                    .then(
                        class_2170.method_9247("list")
                            .executes(
                                ctx -> {
                                  Npc npc = npc(ctx);
                                  // When nothing is set, the reply lists the attribute names that
                                  // can be used.
                                  if (npc.data().attributes.isEmpty()) {
                                    return ok(
                                        ctx, "No attributes set. Available: " + String.join(", ", ATTRIBUTES));
                                  }
                                  msg(
                                      ctx.getSource(),
                                      "Attributes of <yellow>" + npc.data().name + "</yellow>:");
                                  // Each entry goes through msg, so keys and values are read as
                                  // MiniMessage.
                                  npc.data().attributes.forEach(
                                      (k, v) ->
                                          msg(ctx.getSource(), " <gray>-</gray> " + k + ": <yellow>" + v + "</yellow>"));
                                  return 1;
                                }))));

    root.then(
        class_2170.method_9247("nbt")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("nbt", StringArgumentType.greedyString())
                            .suggests((ctx, builder) -> class_2172.method_9265(List.of("@none", "{}"), builder))
                            .executes(
                                ctx -> {
                                  // "@none" in any letter case clears the NBT and skips parsing.
                                  String raw = StringArgumentType.getString(ctx, "nbt").trim();
                                  if (raw.equalsIgnoreCase("@none")) {
                                    return update(ctx, d -> d.nbt = null, "NBT cleared.");
                                  }
                                  try {
                                    // Parsed only to validate the text. The trimmed raw string,
                                    // not the parsed result, is what gets stored.
                                    Compat.parseSnbt(raw);
                                  } catch (CommandSyntaxException e) {
                                    throw error("Invalid NBT: " + e.getMessage());
                                  }
                                  // The '<' characters are escaped in the reply so SNBT text is
                                  // not taken as MiniMessage tags.
                                  int result =
                                      update(
                                          ctx,
                                          d -> d.nbt = raw,
                                          "NBT set to <yellow>"
                                              + raw.replace("<", "\\<")
                                              + "</yellow>.");
                                  // Stored NBT can affect how the NPC looks, so any looks problem
                                  // is reported right after saving.
                                  warnLooks(ctx);
                                  return result;
                                }))));

    root.then(
        class_2170.method_9247("turn_to_player_distance")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("distance", IntegerArgumentType.integer(1, 256))
                            .executes(
                                ctx -> {
                                  // Brigadier bounds the turn distance to 1 to 256 blocks.
                                  int dist = IntegerArgumentType.getInteger(ctx, "distance");
                                  return update(
                                      ctx,
                                      d -> d.turnToPlayerDistance = dist,
                                      "Turn distance set to <yellow>" + dist + "</yellow>.");
                                }))));

    root.then(
        class_2170.method_9247("visibility_distance")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("distance", IntegerArgumentType.integer(1, 512))
                            .executes(
                                ctx -> {
                                  // Brigadier bounds the visibility distance to 1 to 512 blocks.
                                  int dist = IntegerArgumentType.getInteger(ctx, "distance");
                                  return update(
                                      ctx,
                                      d -> d.visibilityDistance = dist,
                                      "Visibility distance set to <yellow>" + dist + "</yellow>.");
                                }))));

    // moving
    root.then(
        class_2170.method_9247("move_here")
            .then(
                npcArg()
                    .executes(
                        ctx -> {
                          // The world (cast to class_3218), position and both rotation floats all
                          // come from the source's method_9207 result, so the NPC takes that
                          // entity's place and facing.
                          class_3222 player = ctx.getSource().method_9207();
                          return move(
                              ctx,
                              (class_3218) player.method_37908(),
                              player.method_19538(),
                              player.method_36454(),
                              player.method_36455());
                        })));
    root.then(
        class_2170.method_9247("move_to")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("pos", class_2277.method_9737())
                            .executes(
                                ctx -> {
                                  // Keeps the NPC's stored yaw and pitch and moves it within the
                                  // world returned by the source's method_9225.
                                  Npc npc = npc(ctx);
                                  return move(
                                      ctx,
                                      ctx.getSource().method_9225(),
                                      class_2277.method_9736(ctx, "pos"),
                                      npc.data().yaw,
                                      npc.data().pitch);
                                })
                            .then(
                                class_2170.method_9244("world", class_2181.method_9288())
                                    .executes(
                                        ctx -> {
                                          // Same as the branch above, but the world comes from the
                                          // dimension argument instead of the source.
                                          Npc npc = npc(ctx);
                                          return move(
                                              ctx,
                                              class_2181.method_9289(ctx, "world"),
                                              class_2277.method_9736(ctx, "pos"),
                                              npc.data().yaw,
                                              npc.data().pitch);
                                        })))));

    root.then(
        class_2170.method_9247("rotate")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("yaw", FloatArgumentType.floatArg(-360.0F, 360.0F))
                            .then(
                                class_2170.method_9244("pitch", FloatArgumentType.floatArg(-90.0F, 90.0F))
                                    .executes(
                                        ctx -> {
                                          // Yaw is limited to -360 to 360 and pitch to -90 to 90
                                          // by the argument types.
                                          float yaw = FloatArgumentType.getFloat(ctx, "yaw");
                                          float pitch = FloatArgumentType.getFloat(ctx, "pitch");
                                          return update(
                                              ctx,
                                              d -> {
                                                d.yaw = yaw;
                                                d.pitch = pitch;
                                              },
                                              "Rotation set to <yellow>" + yaw + " " + pitch + "</yellow>.");
                                        })))));
    root.then(
        class_2170.method_9247("center")
            .then(
                npcArg()
                    .executes(
                        ctx -> update(ctx, d -> {
                            // Math.floor rather than truncation keeps negative coordinates on the
                            // correct block: 12.8 becomes 12.5 and -3.2 becomes -3.5. The y
                            // coordinate is left unchanged.
                            d.x = Math.floor(d.x) + 0.5;
                            d.z = Math.floor(d.z) + 0.5;
                        }, "Centered on its block."))));

    root.then(
        class_2170.method_9247("teleport")
            .then(
                npcArg()
                    .executes(
                        ctx -> {
                          Npc npc = npc(ctx);
                          class_3222 player = ctx.getSource().method_9207();
                          // The world is resolved from the stored id. A null result means that
                          // world is not loaded, and the command fails without moving anyone.
                          class_3218 world = BelveDorMod.level(npc.data().world);
                          if (world == null) {
                            throw error("World " + npc.data().world + " is not loaded.");
                          }
                          // Moves the method_9207 entity of the source to the NPC's stored
                          // position and rotation.
                          Compat.teleport(
                              player, world, npc.data().x, npc.data().y, npc.data().z,
                              npc.data().yaw, npc.data().pitch);
                          return ok(ctx, "Teleported to <yellow>" + npc.data().name + "</yellow>.");
                        })));

    root.then(
        class_2170.method_9247("interaction_cooldown")
            .then(
                npcArg()
                    .then(
                        class_2170.method_9244("cooldown", StringArgumentType.word())
                            .suggests(
                                (ctx, builder) -> class_2172.method_9265(List.of("disabled", "1", "5", "10"), builder))
                            .executes(
                                ctx -> {
                                  // Lowercased, so "Disabled" and "OFF" also switch the cooldown
                                  // off.
                                  String raw =
                                      StringArgumentType.getString(ctx, "cooldown")
                                          .toLowerCase(Locale.ROOT);
                                  float seconds;
                                  if (raw.equals("disabled") || raw.equals("off")) {
                                    seconds = 0;
                                  } else {
                                    try {
                                      // Every 's' is removed before parsing, so "5s" and "5" both
                                      // give 5.0. Input that still cannot be parsed produces the
                                      // error below.
                                      seconds = Float.parseFloat(raw.replace("s", ""));
                                    } catch (NumberFormatException e) {
                                      throw error("Cooldown must be 'disabled' or a number of seconds");
                                    }
                                  }
                                  // Negative numbers are clamped to 0. For example, "-3" becomes 0
                                  // and is reported as disabled, just like "disabled".
                                  float s = Math.max(0, seconds);
                                  return update(
                                      ctx,
                                      d -> d.interactionCooldown = s,
                                      s == 0
                                          ? "Interaction cooldown disabled."
                                          : "Interaction cooldown set to <yellow>"
                                              + s
                                              + "s</yellow>.");
                                }))));

    // actions
    root.then(class_2170.method_9247("action").then(npcArg().then(actionTree())));

    // Registers the finished tree once. Nodes added to root after this call would not be part of
    // it.
    dispatcher.register(root);
  }

  /** /npc action &lt;npc&gt; &lt;trigger&gt; add/add_before/add_after/set/… */
  private static RequiredArgumentBuilder<class_2168, String> actionTree() {
    // The trigger is read as a plain word here. trigger(ctx) only checks it when a command runs,
    // so unknown triggers are reported at execution time.
    RequiredArgumentBuilder<class_2168, String> trigger =
        class_2170.method_9244("trigger", StringArgumentType.word()).suggests(TRIGGERS);

    trigger.then(
        class_2170.method_9247("add")
            .then(
                actionArgs(
                    (ctx, action) -> {
                      // Appends to the end of the live list returned by actions(ctx). applyAction
                      // saves after this returns.
                      actions(ctx).add(action);
                      return "Added <yellow>" + action + "</yellow>.";
                    })));

    trigger.then(
        class_2170.method_9247("add_before")
            .then(
                class_2170.method_9244("index", IntegerArgumentType.integer(1))
                    .then(
                        actionArgs(
                            (ctx, action) -> {
                              List<NpcAction> list = actions(ctx);
                              // index converts the 1-based argument and rejects anything outside
                              // the current list. On an empty list add_before always fails, and
                              // plain add is needed instead.
                              int i = index(ctx, list);
                              // Inserting at i shifts the old entry i and everything after it down
                              // one place. For example, add_before 1 on three actions puts the new
                              // one first and reports "#1".
                              list.add(i, action);
                              return "Inserted <yellow>" + action + "</yellow> at #" + (i + 1) + ".";
                            }))));

    trigger.then(
        class_2170.method_9247("add_after")
            .then(
                class_2170.method_9244("index", IntegerArgumentType.integer(1))
                    .then(
                        actionArgs(
                            (ctx, action) -> {
                              List<NpcAction> list = actions(ctx);
                              // The position after an existing entry can equal the list size,
                              // which appends. With three actions, add_after 3 gives i = 3 and the
                              // reply says "#4".
                              int i = index(ctx, list) + 1;
                              list.add(i, action);
                              return "Inserted <yellow>" + action + "</yellow> at #" + (i + 1) + ".";
                            }))));

    trigger.then(
        class_2170.method_9247("set")
            .then(
                class_2170.method_9244("index", IntegerArgumentType.integer(1))
                    .then(
                        actionArgs(
                            (ctx, action) -> {
                              List<NpcAction> list = actions(ctx);
                              int i = index(ctx, list);
                              // Replaces the entry in place, so the list length does not change.
                              list.set(i, action);
                              return "Action #"
                                  + (i + 1)
                                  + " set to <yellow>"
                                  + action
                                  + "</yellow>.";
                            }))));

    trigger.then(
        class_2170.method_9247("remove")
            .then(
                class_2170.method_9244("index", IntegerArgumentType.integer(1))
                    .executes(
                        ctx -> {
                          List<NpcAction> list = actions(ctx);
                          // The index is checked before removal. This branch saves on its own
                          // because it does not go through applyAction.
                          NpcAction removed = list.remove(index(ctx, list));
                          save();
                          return ok(ctx, "Removed <yellow>" + removed + "</yellow>.");
                        })));

    trigger.then(
        class_2170.method_9247("move_up")
            .then(
                class_2170.method_9244("index", IntegerArgumentType.integer(1))
                    .executes(
                        ctx -> {
                          List<NpcAction> list = actions(ctx);
                          int i = index(ctx, list);
                          // The first entry has nowhere to move up, so it is rejected instead of
                          // wrapping around.
                          if (i == 0) {
                            throw error("That action is already first.");
                          }
                          // Removing and reinserting one place earlier swaps the entry with its
                          // predecessor. For [A, B, C], move_up 3 gives i = 2 and [A, C, B].
                          list.add(i - 1, list.remove(i));
                          save();
                          return ok(ctx, "Moved action up.");
                        })));

    trigger.then(
        class_2170.method_9247("move_down")
            .then(
                class_2170.method_9244("index", IntegerArgumentType.integer(1))
                    .executes(
                        ctx -> {
                          List<NpcAction> list = actions(ctx);
                          int i = index(ctx, list);
                          // The last entry cannot move down. The check also stops i + 1 from going
                          // past the end after the removal.
                          if (i == list.size() - 1) {
                            throw error("That action is already last.");
                          }
                          // After the removal the list is one shorter, so inserting at i + 1
                          // places the entry after its former successor. For [A, B, C], move_down
                          // 1 gives [B, A, C].
                          list.add(i + 1, list.remove(i));
                          save();
                          return ok(ctx, "Moved action down.");
                        })));

    trigger.then(
        class_2170.method_9247("clear")
            .executes(
                ctx -> {
                  // Empties only the list for this trigger. Actions under other triggers are left
                  // alone.
                  actions(ctx).clear();
                  save();
                  return ok(ctx, "Cleared all <yellow>" + trigger(ctx).id() + "</yellow> actions.");
                }));

    trigger.then(
        class_2170.method_9247("list")
            .executes(
                ctx -> {
                  List<NpcAction> list = actions(ctx);
                  // An empty trigger gives a single message and result 1, not 0.
                  if (list.isEmpty()) {
                    return ok(
                        ctx, "No <yellow>" + trigger(ctx).id() + "</yellow> actions.");
                  }
                  msg(
                      ctx.getSource(),
                      "<yellow>"
                          + trigger(ctx).id()
                          + "</yellow> actions of <yellow>"
                          + npc(ctx).data().name
                          + "</yellow>:");
                  // The numbers shown are 1-based, matching the index arguments of the other
                  // subcommands.
                  for (int i = 0; i < list.size(); i++) {
                    NpcAction a = list.get(i);
                    int n = i + 1;
                    // Built from components, so action values are shown literally and not parsed
                    // as MiniMessage. A null value shows as nothing.
                    ctx.getSource()
                        .method_9226(
                            () ->
                                class_2561.method_43470(" " + n + ". ")
                                    .method_27692(class_124.field_1080)
                                    .method_10852(
                                        class_2561.method_43470(a.type).method_27692(class_124.field_1054))
                                    .method_10852(
                                        class_2561.method_43470(a.value == null ? "" : " " + a.value)
                                            .method_27692(class_124.field_1068)),
                            false);
                  }
                  // The result is the number of actions listed.
                  return list.size();
                }));

    trigger.then(
        class_2170.method_9247("execute")
            .executes(
                ctx -> {
                  class_3222 player = ctx.getSource().method_9207();
                  // Runs this NPC's actions for the given trigger with the source's method_9207
                  // result as the player.
                  npc(ctx).execute(player, trigger(ctx));
                  return 1;
                }));

    return trigger;
  }

  /** Parses "&lt;type&gt;" (no value needed) or "&lt;type&gt; &lt;value&gt;". */
  private static ArgumentBuilder<class_2168, ?> actionArgs(ActionEdit edit) {
    // A type on its own runs with a null value, and anything after it is passed as one greedy
    // value. applyAction decides whether the value is required.
    return class_2170.method_9244("action_type", StringArgumentType.word())
        .suggests(ACTION_TYPES)
        .executes(ctx -> applyAction(ctx, edit, null))
        .then(
            class_2170.method_9244("value", StringArgumentType.greedyString())
                .executes(ctx -> applyAction(ctx, edit, StringArgumentType.getString(ctx, "value"))));
  }

  private static int applyAction(
      CommandContext<class_2168> ctx, ActionEdit edit, String value)
      throws CommandSyntaxException {
    // Called only to validate. The result is discarded, so an unknown trigger is reported before
    // an unknown action type.
    trigger(ctx);
    String typeId = StringArgumentType.getString(ctx, "action_type");
    ActionType type = ActionType.byId(typeId);
    if (type == null) {
      throw error("Unknown action type: " + typeId);
    }
    // A blank value counts as missing, so "message   " is rejected just like "message" with
    // nothing after it.
    if (type.requiresValue() && (value == null || value.isBlank())) {
      throw error("The " + type.id() + " action needs a value.");
    }
    // Types that do not take a value get null even if text was typed, so extra words are dropped.
    // If the edit throws, for example on a bad index, nothing is saved.
    String message = edit.apply(ctx, new NpcAction(type, type.requiresValue() ? value : null));
    save();
    return ok(ctx, message);
  }

  /**
   * A separate interface rather than a standard functional one so that edits can throw
   * CommandSyntaxException, such as index errors. The returned string becomes the success message.
   */
  private interface ActionEdit {
    String apply(CommandContext<class_2168> ctx, NpcAction action)
        throws CommandSyntaxException;
  }

  private static int help(class_2168 src) {
    // The header shows BelveDorMod.VERSION. Each usage line below is sent as its own feedback
    // message.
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
    for (String line : lines) {
      // Escape '<' so placeholders like <npc> show their literal brackets.
      src.method_9226(
          () -> Text.parse(
                  " <gray>/npc</gray> <yellow>"
                      + line.replace("<", "\\<")
                      + "</yellow>"),
          false);
    }
    // Returns 1 so the help command counts as a success.
    return 1;
  }

  // ---------------------------------------------------------------- creation

  private static int create(CommandContext<class_2168> ctx, String rawType)
      throws CommandSyntaxException {
    // Taking method_9207 first means the command fails before validation when the source has no
    // such entity.
    class_3222 player = ctx.getSource().method_9207();
    // The name is checked for format and uniqueness before the type, and nothing is built until
    // both pass.
    String name = validNewName(StringArgumentType.getString(ctx, "name"));
    String type = normalizeType(rawType);
    // An unknown type id fails here, so no NpcData is created.
    if (class_1299.method_5898(type).isEmpty()) {
      throw error("Unknown entity type: " + type);
    }

    // A new random id is generated, and method_5667 of the creator is stored as the creator field.
    NpcData data = new NpcData();
    data.id = UUID.randomUUID().toString();
    data.name = name;
    data.creator = player.method_5667().toString();
    // The NPC starts at the creator's world id, position and rotation.
    data.world = Compat.levelId((class_3218) player.method_37908());
    data.x = player.method_23317();
    data.y = player.method_23318();
    data.z = player.method_23321();
    data.yaw = player.method_36454();
    data.pitch = player.method_36455();
    data.type = type;
    // If Compat.textures returns a property, the NPC starts with the creator's skin, using
    // method_5820 as the identifier. With null it is created without a skin.
    Property own = Compat.textures(player);
    if (own != null) { // keep the creator's skin
      data.skin = new SkinData(player.method_5820(), own.value(), own.signature());
    }

    // Added and saved in one step, so a new NPC survives a restart without "/npc save".
    BelveDorMod.npcs().add(data);
    save();
    // The "\\<" escape makes "<text>" show literally in the hint instead of being read as a tag.
    return ok(
        ctx,
        "Created NPC <yellow>"
            + name
            + "</yellow>. Try <yellow>/npc displayname "
            + name
            + " \\<text></yellow> or <yellow>/npc action "
            + name
            + " right_click add message Hi!</yellow>");
  }

  // ----------------------------------------------------------------- queries

  private static int list(class_2168 src, List<Npc> npcs, String title) {
    // The same "There are no NPCs." text is shown when a type filter matches nothing, and the
    // result is 0.
    if (npcs.isEmpty()) {
      msg(src, "There are no NPCs.");
      return 0;
    }
    msg(src, title + " <gray>(" + npcs.size() + ")</gray>:");
    // Sorted by lowercased name, so "alpha" comes before "Bravo".
    for (Npc npc : npcs.stream().sorted(Comparator.comparing(n -> n.data().name.toLowerCase())).toList()) {
      NpcData d = npc.data();
      msg(
          src,
          String.format(
              Locale.ROOT,
              " <gray>-</gray> <yellow>%s</yellow> <gray>%s, %s %.1f %.1f %.1f</gray>",
              d.name,
              d.type.replace("minecraft:", ""),
              d.world.replace("minecraft:", ""),
              d.x,
              d.y,
              d.z));
    }
    // The result is the number of NPCs listed.
    return npcs.size();
  }

  private static int nearby(CommandContext<class_2168> ctx, int radius)
      throws CommandSyntaxException {
    class_3222 player = ctx.getSource().method_9207();
    // NPCs in other worlds are excluded by an exact comparison of world id strings.
    String world = Compat.levelId((class_3218) player.method_37908());
    class_243 pos = player.method_19538();
    // Compares squared distance with radius squared, which avoids a square root per NPC. The cast
    // comes before the multiplication, so the product is a double. For radius 20 the limit is
    // 400.0, and an NPC 15 blocks away (225) is included.
    List<Npc> list =
        BelveDorMod.npcs().all().stream()
            .filter(n -> n.data().world.equals(world) && n.position().method_1025(pos) <= (double) radius * radius)
            .sorted(Comparator.comparingDouble(n -> n.position().method_1025(pos)))
            .toList();
    if (list.isEmpty()) {
      // An empty result still counts as success and returns 1.
      return ok(ctx, "No NPCs within " + radius + " blocks.");
    }
    msg(ctx.getSource(), "NPCs within " + radius + " blocks:");
    // Sorting by squared distance gives the same order as true distance. The square root is only
    // taken for the printed value.
    for (Npc npc : list) {
      msg(
          ctx.getSource(),
          String.format(
              Locale.ROOT,
              " <gray>-</gray> <yellow>%s</yellow> <gray>%.1f blocks away</gray>",
              npc.data().name,
              Math.sqrt(npc.position().method_1025(pos))));
    }
    // The result is the number of nearby NPCs.
    return list.size();
  }

  private static int info(CommandContext<class_2168> ctx) throws CommandSyntaxException {
    Npc npc = npc(ctx);
    NpcData d = npc.data();
    class_2168 src = ctx.getSource();
    msg(src, "Info for <yellow>" + d.name + "</yellow>:");
    // Uses line, so the value is shown as plain text.
    line(src, "Type", d.type);
    // The display name holds MiniMessage, so it is parsed rather than shown literally.
    src.method_9226(
        () -> Text.parse(" <gray>Display name:</gray> ")
            .method_27661()
            .method_10852(Text.parse(npc.displayNameRaw())),
        false);
    // Coordinates are shown to two decimals, and yaw and pitch to one.
    line(src, "Location", String.format(Locale.ROOT, "%s %.2f %.2f %.2f (%.1f / %.1f)",
        d.world, d.x, d.y, d.z, d.yaw, d.pitch));
    // Skin and tab lines appear only when npc.isPlayer() is true.
    if (npc.isPlayer()) {
      line(
          src,
          "Skin",
          d.mirrorSkin ? "@mirror" : d.skin == null ? "@none" : d.skin.identifier
              + (d.skin.slim ? " (slim)" : ""));
      line(src, "Show in tab", String.valueOf(d.showInTab));
    }
    line(src, "Glowing", d.glowing ? d.glowingColor : "disabled");
    // Shows the effective distance from npc.turnDistance(), cut to a whole number, rather than the
    // raw stored field.
    line(src, "Turn to player", d.turnToPlayer + " (distance " + (int) npc.turnDistance() + ")");
    line(src, "Collidable", String.valueOf(d.collidable));
    line(src, "Scale", String.valueOf(d.scale));
    line(src, "Visibility distance", String.valueOf((int) npc.visibilityDistance()));
    // Zero or less is reported as disabled, matching the clamp in interaction_cooldown.
    line(src, "Interaction cooldown", d.interactionCooldown <= 0 ? "disabled" : d.interactionCooldown + "s");
    line(src, "Equipment",
        npc.equipment().isEmpty() ? "none"
            : String.join(", ", npc.equipment().keySet().stream().map(class_1304::method_5923).toList()));
    // Uses the map's toString, so the output looks like {key=value, ...}.
    line(src, "Attributes", d.attributes.isEmpty() ? "none" : d.attributes.toString());
    if (d.nbt != null) {
      line(src, "NBT", d.nbt);
    }
    // Any current looks problem is shown, so info also reports problems that arose from an earlier
    // attribute or NBT change.
    if (npc.looksError() != null) {
      line(src, "Looks problem", npc.looksError());
    }
    // The total counts every trigger, while the breakdown lists only non-empty ones. For example,
    // right_click 2 and left_click 0 give "2 (right_click: 2)".
    int total = d.actions.values().stream().mapToInt(List::size).sum();
    line(src, "Actions", total + " (" + String.join(", ",
        d.actions.entrySet().stream().filter(e -> !e.getValue().isEmpty())
            .map(e -> e.getKey() + ": " + e.getValue().size()).toList()) + ")");
    return 1;
  }

  // ------------------------------------------------------------------ skins

  private static int skin(CommandContext<class_2168> ctx) throws CommandSyntaxException {
    Npc npc = npc(ctx);
    String input = StringArgumentType.getString(ctx, "skin").trim();
    boolean slim = false;
    // The flag is only recognized at the end. "abc --slim" sets slim and leaves "abc" as the
    // input.
    if (input.endsWith("--slim")) {
      slim = true;
      input = input.substring(0, input.length() - "--slim".length()).trim();
    }
    // Only a warning. The skin is still stored, so it applies if the type is later changed to
    // player.
    if (!npc.isPlayer()) {
      msg(ctx.getSource(), "<yellow>Note:</yellow> skins only show on player NPCs (use /npc type "
          + npc.data().name + " player).");
    }
    if (input.equalsIgnoreCase("@none")) {
      // Clears mirroring as well, so "@none" really leaves the NPC without a skin.
      return update(ctx, d -> { d.skin = null; d.mirrorSkin = false; }, "Skin removed.");
    }
    if (input.equalsIgnoreCase("@mirror")) {
      // The stored skin is kept. Info shows "@mirror" while the flag is set, and the stored skin
      // shows again if mirroring is switched off.
      return update(ctx, d -> d.mirrorSkin = true, "Every player now sees their own skin.");
    }

    class_2168 src = ctx.getSource();
    String identifier = input;
    msg(src, "Fetching skin <yellow>" + identifier + "</yellow>...");
    MinecraftServer server = src.method_9211();
    // The fetch finishes later, and its callback is handed to server.execute so the NPC is changed
    // through the server's executor rather than the fetching thread.
    SkinFetcher.fetch(identifier, slim).whenComplete((skin, err) -> server.execute(() -> {
      if (err != null) {
        // Uses the wrapped cause when there is one, so the message shows the underlying error
        // rather than its wrapper.
        Throwable cause = err.getCause() != null ? err.getCause() : err;
        src.method_9213(Text.parse(PREFIX + "<red>Could not fetch skin: " + cause.getMessage()));
        return;
      }
      // Looks the NPC up again by name, because it may have been removed while the fetch was
      // running. In that case the result is dropped without a message.
      Npc current = BelveDorMod.npcs().get(npc.data().name);
      if (current == null) {
        return; // the NPC was removed in the meantime
      }
      // A fetched skin turns mirroring off. Only refresh is called here, not reload.
      current.data().skin = skin;
      current.data().mirrorSkin = false;
      current.refresh();
      save();
      msg(src, "Skin of <yellow>" + current.data().name + "</yellow> set to <yellow>"
          + identifier + "</yellow>.");
    }));
    // Returns before the fetch finishes, so success here only means the request was started. The
    // confirmation comes later through msg.
    return 1;
  }

  // ------------------------------------------------------------- appearance

  private static int setEquipment(CommandContext<class_2168> ctx, class_1799 stack)
      throws CommandSyntaxException {
    Npc npc = npc(ctx);
    // The slot word is only checked here, not when the command is parsed.
    String slotName = StringArgumentType.getString(ctx, "slot");
    // Npc.slot resolves the word. A null result means the slot is unknown, and nothing is changed.
    class_1304 slot = Npc.slot(slotName);
    if (slot == null) {
      throw error("Unknown slot: " + slotName);
    }
    // Unlike "equipment clear", this path calls refresh without reload.
    npc.setEquipment(slot, stack);
    npc.refresh();
    save();
    return ok(
        ctx,
        stack.method_7960()
            ? "Cleared slot <yellow>" + slot.method_5923() + "</yellow>."
            : "Set <yellow>" + slot.method_5923() + "</yellow> to <yellow>"
                + stack.method_7964().getString() + "</yellow>.");
  }

  // --------------------------------------------------------------- movement

  private static int move(
      CommandContext<class_2168> ctx,
      class_3218 world,
      class_243 pos,
      float yaw,
      float pitch)
      throws CommandSyntaxException {
    Npc npc = npc(ctx);
    NpcData d = npc.data();
    // The world is stored as the string id from Compat.levelId. teleport later resolves that
    // string back with BelveDorMod.level.
    d.world = Compat.levelId(world);
    d.x = pos.field_1352;
    d.y = pos.field_1351;
    d.z = pos.field_1350;
    d.yaw = yaw;
    d.pitch = pitch;
    // Position changes only call refresh, not reload as update does.
    npc.refresh();
    save();
    return ok(ctx, "Moved <yellow>" + d.name + "</yellow>.");
  }

  // ---------------------------------------------------------------- toggles

  private static LiteralArgumentBuilder<class_2168> toggle(
      String literal, Getter getter, Setter setter, String label) {
    // The bare form flips the current value, and the state argument sets it explicitly. Both reuse
    // update, so they reload, refresh and save the NPC.
    return class_2170.method_9247(literal)
        .then(
            npcArg()
                .executes(
                    ctx -> {
                      // The new value is worked out before update runs, and the setter then writes
                      // that fixed value. The NPC is looked up once here and again inside update.
                      boolean value = !getter.get(npc(ctx).data());
                      return update(
                          ctx,
                          d -> setter.set(d, value),
                          label + ": <yellow>" + value + "</yellow>.");
                    })
                .then(
                    class_2170.method_9244("state", BoolArgumentType.bool())
                        .executes(
                            ctx -> {
                              boolean value = BoolArgumentType.getBool(ctx, "state");
                              return update(
                                  ctx,
                                  d -> setter.set(d, value),
                                  label + ": <yellow>" + value + "</yellow>.");
                            })));
  }

  /**
   * Reads one boolean field of NpcData for the bare toggle form.
   */
  private interface Getter {
    boolean get(NpcData data);
  }

  /**
   * Writes one boolean field of NpcData for both toggle forms.
   */
  private interface Setter {
    void set(NpcData data, boolean value);
  }

  /** Applies a change to an NPC, reloads and refreshes it, then saves. */
  private static int update(
      CommandContext<class_2168> ctx, Consumer<NpcData> change, String message)
      throws CommandSyntaxException {
    // An unknown NPC throws before the change runs, so nothing is modified.
    Npc npc = npc(ctx);
    change.accept(npc.data());
    // Order matters: the change is applied, then reload, then refresh, and only then is the
    // registry written. save therefore persists exactly what was applied.
    npc.reload();
    npc.refresh();
    save();
    // Only the bare glowing toggle passes null, and it gets a message built from the new glowing
    // state.
    if (message == null) {
      message = "Glowing: <yellow>" + npc.data().glowing + "</yellow>.";
    }
    return ok(ctx, message);
  }

  private static void warnLooks(CommandContext<class_2168> ctx)
      throws CommandSyntaxException {
    // Read after an update so it reflects the saved state. Nothing is sent when looksError returns
    // null.
    String problem = npc(ctx).looksError();
    if (problem != null) {
      msg(ctx.getSource(), "<yellow>Note:</yellow> " + problem);
    }
  }

  // ---------------------------------------------------------------- helpers

  private static RequiredArgumentBuilder<class_2168, String> npcArg() {
    // Every subcommand names this argument "npc", which is the name npc(ctx) reads.
    return class_2170.method_9244("npc", StringArgumentType.word()).suggests(NPCS);
  }

  private static Npc npc(CommandContext<class_2168> ctx) throws CommandSyntaxException {
    String name = StringArgumentType.getString(ctx, "npc");
    // Looked up by name through the registry. validNewName uses the same get call to detect taken
    // names.
    Npc npc = BelveDorMod.npcs().get(name);
    if (npc == null) {
      // The red exception aborts the command. Handlers that call npc(ctx) before changing anything
      // leave the NPC untouched.
      throw error("No NPC named " + name + ".");
    }
    return npc;
  }

  private static ActionTrigger trigger(CommandContext<class_2168> ctx)
      throws CommandSyntaxException {
    String id = StringArgumentType.getString(ctx, "trigger");
    // Resolved by id, and null means the word is not a known trigger.
    ActionTrigger trigger = ActionTrigger.byId(id);
    if (trigger == null) {
      throw error("Unknown trigger: " + id + ". Use any_click, left_click, right_click or custom.");
    }
    return trigger;
  }

  private static List<NpcAction> actions(CommandContext<class_2168> ctx)
      throws CommandSyntaxException {
    // Returns the list the NPC's data hands back for this trigger id. The action handlers change
    // it in place and then save, without writing it back.
    return npc(ctx).data().actions(trigger(ctx).id());
  }

  private static int index(CommandContext<class_2168> ctx, List<NpcAction> list)
      throws CommandSyntaxException {
    // Converts the 1-based argument to 0-based. With two actions, index 3 gives i = 2, which fails
    // with "There is no action #3 (2 actions)".
    int i = IntegerArgumentType.getInteger(ctx, "index") - 1;
    if (i < 0 || i >= list.size()) {
      throw error("There is no action #" + (i + 1) + " (" + list.size() + " actions).");
    }
    return i;
  }

  private static String validNewName(String name) throws CommandSyntaxException {
    // Format is checked first, so a badly formed name is rejected before the duplicate lookup.
    if (!VALID_NAME.matcher(name).matches()) {
      throw error("Names may only contain letters, numbers, _ and -.");
    }
    // An existing NPC with that name, as found by the registry, blocks create, copy and rename.
    if (BelveDorMod.npcs().get(name) != null) {
      throw error("An NPC named " + name + " already exists.");
    }
    return name;
  }

  private static String normalizeType(String type) {
    // Trimmed and lowercased. Only ids without a colon get "minecraft:" added, so "Zombie" becomes
    // "minecraft:zombie" and "mymod:golem" stays as it is.
    type = type.trim().toLowerCase(Locale.ROOT);
    return type.contains(":") ? type : "minecraft:" + type;
  }

  private static void save() {
    // Writes the whole registry, not just the NPC that changed, after each edit.
    BelveDorMod.npcs().save();
  }

  static void msg(class_2168 src, String miniMessage) {
    // Package-private so other command classes can reuse the prefix. The supplier means the text
    // is only parsed when the feedback is actually built.
    src.method_9226(() -> Text.parse(PREFIX + "<gray>" + miniMessage), false);
  }

  /** Sends one key/value feedback line. */
  private static void line(class_2168 src, String key, String value) {
    // Built from components rather than MiniMessage, so values that contain '<', such as SNBT, are
    // shown exactly.
    src.method_9226(
        () -> class_2561.method_43470(" " + key + ": ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(value).method_27692(class_124.field_1068)),
        false);
  }

  private static int ok(CommandContext<class_2168> ctx, String message) {
    msg(ctx.getSource(), message);
    // Returns 1 so Brigadier counts one success.
    return 1;
  }

  private static CommandSyntaxException error(String message) {
    // Returned rather than thrown, so callers write "throw error(...)". Brigadier aborts the
    // command and shows the red message to the sender.
    return new SimpleCommandExceptionType(Text.parse("<red>" + message)).create();
  }
}
