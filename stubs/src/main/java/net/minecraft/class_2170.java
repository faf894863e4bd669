// Stand-in for Minecraft's CommandManager (intermediary class_2170): the server's brigadier
// dispatcher with the vanilla commands the stand-in has (say, playsound, op, deop), the node
// builders, and running a command line with vanilla-style error reporting.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public class class_2170 {
    private static final List<String> SOUND_CATEGORIES =
            List.of("master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient", "voice");

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /**
     * This stub registers only say, playsound, op and deop, while Minecraft's CommandManager
     * registers every vanilla command here.
     */
    public class_2170(class_5364 environment) {
        dispatcher.register(method_9247("say").requires(s -> s.method_9259(2))
                .then(method_9244("message", StringArgumentType.greedyString()).executes(c -> {
                    c.getSource().method_9211().method_3760().broadcast(class_2561.method_43470(
                            "[" + c.getSource().getName() + "] " + StringArgumentType.getString(c, "message")));
                    return 1;
                })));
        LiteralArgumentBuilder<class_2168> playsound = method_9247("playsound").requires(s -> s.method_9259(2));
        RequiredArgumentBuilder<class_2168, class_2960> sound = method_9244("sound", class_2181::readId);
        for (String category : SOUND_CATEGORIES) {
            // Minecraft's playsound also takes an optional minVolume after pitch, which this stub
            // has no branch for.
            sound.then(method_9247(category).then(method_9244("targets", new Targets())
                    .executes(c -> playSound(c, category, null, 1, 1))
                    .then(method_9244("pos", class_2277.method_9737())
                            .executes(c -> playSound(c, category, class_2277.method_9736(c, "pos"), 1, 1))
                            .then(method_9244("volume", FloatArgumentType.floatArg(0))
                                    .executes(c -> playSound(c, category, class_2277.method_9736(c, "pos"),
                                            FloatArgumentType.getFloat(c, "volume"), 1))
                                    .then(method_9244("pitch", FloatArgumentType.floatArg(0, 2))
                                            .executes(c -> playSound(c, category, class_2277.method_9736(c, "pos"),
                                                    FloatArgumentType.getFloat(c, "volume"),
                                                    FloatArgumentType.getFloat(c, "pitch"))))))));
        }
        dispatcher.register(playsound.then(sound));
        if (environment != class_5364.INTEGRATED) {
            dispatcher.register(method_9247("op").requires(s -> s.method_9259(3))
                    .then(method_9244("targets", new Targets()).executes(c -> op(c, true))));
            dispatcher.register(method_9247("deop").requires(s -> s.method_9259(3))
                    .then(method_9244("targets", new Targets()).executes(c -> op(c, false))));
        }
    }

    public CommandDispatcher<class_2168> getDispatcher() {
        return dispatcher;
    }

    /** literal. */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument. */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * executeWithPrefix: runs the command (one leading "/" dropped); a syntax error is reported to
     * the source with the input around the error, any other failure as an unexpected error.
     */
    public void method_44252(class_2168 source, String command) {
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            dispatcher.execute(dispatcher.parse(command, source));
        } catch (CommandSyntaxException e) {
            source.method_9213(e.getRawMessage() instanceof class_2561 text
                    ? text : class_2561.method_43470(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int end = Math.min(e.getInput().length(), e.getCursor());
                class_5250 context = class_2561.method_43470((end > 10 ? "..." : "")
                        + e.getInput().substring(Math.max(0, end - 10), end)).method_27692(class_124.field_1080);
                if (end < e.getInput().length()) {
                    context.method_10852(class_2561.method_43470(e.getInput().substring(end))
                            .method_27692(class_124.field_1061).method_27692(class_124.field_1073));
                }
                context.method_10852(class_2561.method_43470("<--[HERE]")
                        .method_27692(class_124.field_1061).method_27692(class_124.field_1056));
                source.method_9213(context);
            }
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }

    /** Sends the sound packet to each target (at the source's position when none is given). */
    private static int playSound(CommandContext<class_2168> c, String category, class_243 pos, float volume, float pitch)
            throws CommandSyntaxException {
        class_2960 sound = c.getArgument("sound", class_2960.class);
        class_243 at = pos != null ? pos : c.getSource().getPosition();
        List<class_3222> targets = Targets.resolve(c, "targets");
        // Every target gets the packet whatever its distance. Minecraft skips players too far away
        // to hear the sound and fails when none of them are in range.
        for (class_3222 player : targets) {
            player.field_13987.method_14364(new class_2767(sound, category, at.field_1352, at.field_1351, at.field_1350,
                    volume, pitch));
        }
        c.getSource().method_9226(() -> class_2561.method_43470("Played sound " + sound + " to " + (targets.size() == 1
                ? targets.get(0).method_5820() : targets.size() + " players")), true);
        return targets.size();
    }

    private static int op(CommandContext<class_2168> c, boolean op) throws CommandSyntaxException {
        int changed = 0;
        // Only online players can be named here. Minecraft's op and deop take game profiles, so
        // they also work on players who are offline.
        for (class_3222 player : Targets.resolve(c, "targets")) {
            if (c.getSource().method_9211().method_3760().setOperator(player.method_5667(), op)) {
                changed++;
                String name = player.method_5820();
                c.getSource().method_9226(() -> class_2561.method_43470(op
                        ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator"), true);
            }
        }
        if (changed == 0) {
            throw new SimpleCommandExceptionType(class_2561.method_43470(op
                    ? "Nothing changed. The player already is an operator"
                    : "Nothing changed. The player is not an operator")).create();
        }
        return changed;
    }

    /** A player target: a name, @s (the source), @a (everyone) or @p (the nearest in the source's world). */
    static final class Targets implements ArgumentType<String> {
        @Override
        public String parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            if (reader.getCursor() == start) {
                throw new SimpleCommandExceptionType(class_2561.method_43470("Invalid name or UUID"))
                        .createWithContext(reader);
            }
            return reader.getString().substring(start, reader.getCursor());
        }

        @Override
        public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
            if (!(context.getSource() instanceof class_2168 source)) {
                return Suggestions.empty();
            }
            return class_2172.method_9264(Stream.concat(Stream.of("@a", "@p", "@s"),
                    source.method_9211().method_3760().method_14571().stream().map(class_3222::method_5820)), builder);
        }

        static List<class_3222> resolve(CommandContext<class_2168> c, String name) throws CommandSyntaxException {
            String target = c.getArgument(name, String.class);
            class_2168 source = c.getSource();
            List<class_3222> players = source.method_9211().method_3760().method_14571();
            List<class_3222> found = new ArrayList<>();
            // Only @a, @p, @s and exact names are understood here. Minecraft also has @r, @e and
            // bracketed filters such as @a[distance=..5], which this stub looks up as a player
            // name.
            switch (target) {
                case "@a" -> found.addAll(players);
                case "@s" -> {
                    if (source.getPlayer() != null) {
                        found.add(source.getPlayer());
                    }
                }
                case "@p" -> players.stream().filter(p -> p.method_51469() == source.method_9225())
                        .min(Comparator.comparingDouble(p -> p.method_19538().method_1025(source.getPosition())))
                        .ifPresent(found::add);
                default -> {
                    class_3222 player = source.method_9211().method_3760().getPlayer(target);
                    if (player != null) {
                        found.add(player);
                    }
                }
            }
            if (found.isEmpty()) {
                throw new SimpleCommandExceptionType(class_2561.method_43470("No player was found")).create();
            }
            return found;
        }
    }

    /** Stand-in for CommandManager.RegistrationEnvironment. */
    public enum class_5364 {
        ALL, DEDICATED, INTEGRATED
    }
}
