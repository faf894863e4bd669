// Stand-in for Minecraft's DimensionArgumentType (intermediary class_2181): a world id argument
// ("the_nether" or "minecraft:the_nether") resolved to one of the server's worlds.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.stream.StreamSupport;

public class class_2181 implements ArgumentType<class_2960> {
    private class_2181() {}

    /** dimension(). */
    public static class_2181 method_9288() {
        return new class_2181();
    }

    /** getDimensionArgument: the world with the parsed id. */
    public static class_3218 method_9289(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_2960 id = context.getArgument(name, class_2960.class);
        class_3218 world = context.getSource().method_9211().getWorld(id.toString());
        if (world == null) {
            throw new SimpleCommandExceptionType(class_2561.method_43470("Unknown dimension '" + id + "'")).create();
        }
        return world;
    }

    @Override
    public class_2960 parse(StringReader reader) throws CommandSyntaxException {
        return readId(reader);
    }

    /** Reads an identifier (lower-case letters, digits and _ - . / :); "minecraft" when no namespace is given. */
    static class_2960 readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-./:".indexOf(reader.peek()) >= 0) {
            reader.skip();
        }
        String id = reader.getString().substring(start, reader.getCursor());
        if (id.isEmpty() || id.endsWith(":") || id.indexOf(':') != id.lastIndexOf(':')) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(class_2561.method_43470("Invalid ID")).createWithContext(reader);
        }
        return class_2960.of(id);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Here suggestions need a class_2168 source. Minecraft's version offers world ids to any
        // class_2172 source and returns empty suggestions only for other sources.
        if (!(context.getSource() instanceof class_2168 source)) {
            return Suggestions.empty();
        }
        return class_2172.method_9264(StreamSupport.stream(source.method_9211().method_3738().spliterator(), false)
                .map(w -> w.method_27983().method_29177().toString()), builder);
    }
}
