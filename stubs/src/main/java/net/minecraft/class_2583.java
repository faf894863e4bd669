// Stand-in for Minecraft's Style (intermediary class_2583): a text colour plus decorations; null means "unset",
// to be inherited from the parent component.
package net.minecraft;

public record class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                         Boolean obfuscated) {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    public class_2583 method_10982(Boolean value) {
        return new class_2583(color, value, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10978(Boolean value) {
        return new class_2583(color, bold, value, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_30938(Boolean value) {
        return new class_2583(color, bold, italic, value, strikethrough, obfuscated);
    }

    public class_2583 method_36140(Boolean value) {
        return new class_2583(color, bold, italic, underlined, value, obfuscated);
    }

    public class_2583 method_36141(Boolean value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, value);
    }

    public class_2583 method_27703(class_5251 value) {
        return new class_2583(value, bold, italic, underlined, strikethrough, obfuscated);
    }

    /** The formatting's colour (null, i.e. unset, for a non-colour formatting). */
    public class_2583 method_10977(class_124 formatting) {
        Integer rgb = formatting == null ? null : formatting.method_532();
        return method_27703(rgb == null ? null : class_5251.method_27717(rgb));
    }

    /** A colour sets the colour, a decoration switches it on, RESET gives the empty style. */
    public class_2583 method_27706(class_124 formatting) {
        return switch (formatting) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1073 -> method_30938(true);
            case field_1055 -> method_36140(true);
            case field_1051 -> method_36141(true);
            case field_1070 -> field_24360;
            default -> method_10977(formatting);
        };
    }

    /** This style with each unset field taken from the parent. */
    public class_2583 withParent(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated);
    }
}
