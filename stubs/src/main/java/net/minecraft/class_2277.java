// Stand-in for Minecraft's Vec3ArgumentType (intermediary class_2277): three coordinates, each
// absolute or relative ("~", "~1.5") to the command source's position; as vec3(), a whole-number
// absolute x or z is centred on its block (+0.5).
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class class_2277 implements ArgumentType<class_2277.Pos> {
    private static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(class_2561.method_43470("Incomplete (expected 3 coordinates)"));

    private class_2277() {}

    /** vec3(). */
    public static class_2277 method_9737() {
        return new class_2277();
    }

    /** getVec3: the parsed position resolved against the source's position. */
    public static class_243 method_9736(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, Pos.class).resolve(context.getSource().getPosition());
    }

    @Override
    public Pos parse(StringReader reader) throws CommandSyntaxException {
        Coord x = coord(reader, true);
        space(reader);
        Coord y = coord(reader, false);
        space(reader);
        return new Pos(x, y, coord(reader, true));
    }

    private static void space(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    private static Coord coord(StringReader reader, boolean center) throws CommandSyntaxException {
        if (!reader.canRead()) {
            throw INCOMPLETE.createWithContext(reader);
        }
        // Only ~ relative coordinates are handled. Minecraft's vec3 argument also accepts ^ local
        // coordinates relative to the source's facing, which this stub fails on when it reads the
        // number.
        boolean relative = reader.peek() == '~';
        if (relative) {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                return new Coord(true, 0);
            }
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
        return new Coord(relative, !relative && center && whole ? value + 0.5 : value);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return class_2172.method_9265(List.of("~ ~ ~"), builder);
    }

    /** One coordinate: a value, or an offset from the source's coordinate. */
    record Coord(boolean relative, double value) {
        double resolve(double base) {
            return relative ? base + value : value;
        }
    }

    /** The parsed position, resolved when the command runs. */
    public record Pos(Coord x, Coord y, Coord z) {
        public class_243 resolve(class_243 base) {
            return new class_243(x.resolve(base.field_1352), y.resolve(base.field_1351), z.resolve(base.field_1350));
        }
    }
}
