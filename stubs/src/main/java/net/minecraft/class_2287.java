// Stand-in for Minecraft's ItemStackArgumentType (intermediary class_2287): a command argument naming an item
// ("diamond_sword" or "minecraft:diamond_sword"), with the item ids as suggestions.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class class_2287 implements ArgumentType<class_2290> {
    private static final DynamicCommandExceptionType UNKNOWN =
            new DynamicCommandExceptionType(id -> class_2561.method_43470("Unknown item '" + id + "'"));

    private class_2287() {
    }

    public static class_2287 method_9776(class_7157 registryAccess) {
        return new class_2287();
    }

    public static <S> class_2290 method_9777(CommandContext<S> context, String name) {
        return context.getArgument(name, class_2290.class);
    }

    @Override
    public class_2290 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only the item id is read. Minecraft's item argument also parses components or NBT in
        // brackets after the id, which this stub leaves unread.
        while (reader.canRead() && isIdChar(reader.peek())) {
            reader.skip();
        }
        String raw = reader.getString().substring(start, reader.getCursor());
        class_2960 id = class_2960.tryParse(raw);
        class_1792 item = id == null ? null : class_7923.field_41178.get(id);
        if (item == null) {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader, id == null ? raw : id.toString());
        }
        return new class_2290(item);
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "_-.:/".indexOf(c) >= 0;
    }

    /** Item ids starting with the typed text, with and without the minecraft namespace. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        // A bare path is offered for every namespace. Minecraft suggests the full namespaced id
        // and matches a bare path only for minecraft ids.
        for (class_2960 id : class_7923.field_41178.method_10235()) {
            if (id.getPath().startsWith(typed)) {
                builder.suggest(id.getPath());
            }
            if (id.toString().startsWith(typed)) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }
}
