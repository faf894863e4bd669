// Stand-in for Minecraft's StringNbtReader (intermediary class_2522): parses SNBT text into a compound, rejecting
// malformed input (trailing data included) with a CommandSyntaxException that shows the input and position.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class class_2522 {
    /**
     * These messages are fixed English literal texts, whereas the game's reader builds its syntax
     * errors from translatable text, so what a player sees there follows the client's language.
     */
    private static final SimpleCommandExceptionType TRAILING = error("Unexpected trailing data");
    private static final SimpleCommandExceptionType EXPECTED_KEY = error("Expected key");
    private static final SimpleCommandExceptionType EXPECTED_VALUE = error("Expected value");
    private static final DynamicCommandExceptionType BAD_ARRAY =
            new DynamicCommandExceptionType(t -> class_2561.method_43470("Invalid array type '" + t + "'"));
    private static final DynamicCommandExceptionType MIXED =
            new DynamicCommandExceptionType(t -> class_2561.method_43470("Can't insert " + t));

    private static final Pattern DOUBLE_IMPLICIT = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    private class_2522(String input) {
        this.reader = new StringReader(input);
    }

    private static SimpleCommandExceptionType error(String message) {
        return new SimpleCommandExceptionType(class_2561.method_43470(message));
    }

    /** Parses a whole string as one compound. */
    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 parser = new class_2522(snbt);
        class_2487 tag = parser.compound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) {
            throw TRAILING.createWithContext(parser.reader);
        }
        return tag;
    }

    /** The 1.21.5+ name of the same whole-string compound parse. */
    public static class_2487 method_67315(String snbt) throws CommandSyntaxException {
        return method_10718(snbt);
    }

    private class_2487 compound() throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect('{');
        class_2487 tag = new class_2487();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw EXPECTED_KEY.createWithContext(reader);
            }
            reader.skipWhitespace();
            reader.expect(':');
            tag.method_10566(key, value());
            if (!comma()) {
                break;
            }
            if (!reader.canRead()) {
                throw EXPECTED_KEY.createWithContext(reader);
            }
        }
        reader.skipWhitespace();
        reader.expect('}');
        return tag;
    }

    private class_2520 value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw EXPECTED_VALUE.createWithContext(reader);
        }
        char c = reader.peek();
        if (c == '{') {
            return compound();
        }
        if (c == '[') {
            return list();
        }
        if (StringReader.isQuotedStringStart(c)) {
            return new class_2519(reader.readQuotedString());
        }
        int start = reader.getCursor();
        String raw = reader.readUnquotedString();
        if (raw.isEmpty()) {
            reader.setCursor(start);
            throw EXPECTED_VALUE.createWithContext(reader);
        }
        return primitive(raw);
    }

    private static class_2520 primitive(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return new class_2514(Float.parseFloat(cut(s)));
            if (BYTE.matcher(s).matches()) return new class_2514(Byte.parseByte(cut(s)));
            if (LONG.matcher(s).matches()) return new class_2514(Long.parseLong(cut(s)));
            if (SHORT.matcher(s).matches()) return new class_2514(Short.parseShort(cut(s)));
            if (INT.matcher(s).matches()) return new class_2514(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return new class_2514(Double.parseDouble(cut(s)));
            if (DOUBLE_IMPLICIT.matcher(s).matches()) return new class_2514(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            // out of range for its type: kept as a string, as the game does
        }
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return new class_2514((byte) (s.equalsIgnoreCase("true") ? 1 : 0));
        }
        return new class_2519(s);
    }

    private static String cut(String s) {
        return s.substring(0, s.length() - 1);
    }

    private class_2520 list() throws CommandSyntaxException {
        reader.expect('[');
        char arrayType = 0;
        if (reader.canRead(2) && !StringReader.isQuotedStringStart(reader.peek()) && reader.peek(1) == ';') {
            int start = reader.getCursor();
            arrayType = reader.read();
            reader.skip();
            if ("BIL".indexOf(arrayType) < 0) {
                reader.setCursor(start);
                throw BAD_ARRAY.createWithContext(reader, String.valueOf(arrayType));
            }
        }
        reader.skipWhitespace();
        List<class_2520> elements = new ArrayList<>();
        String want = switch (arrayType) {
            case 'B' -> "byte";
            case 'I' -> "int";
            case 'L' -> "long";
            default -> null;
        };
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            class_2520 element = value();
            String have = element.kind();
            if (want == null) {
                want = have;
            } else if (!want.equals(have)) {
                reader.setCursor(start);
                throw MIXED.createWithContext(reader, have + " into " + (arrayType == 0 ? "list of " + want : want + " array"));
            }
            elements.add(element);
            if (!comma()) {
                break;
            }
            if (!reader.canRead()) {
                throw EXPECTED_VALUE.createWithContext(reader);
            }
        }
        reader.skipWhitespace();
        reader.expect(']');
        return new class_2483(arrayType, List.copyOf(elements));
    }

    private boolean comma() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }
}
