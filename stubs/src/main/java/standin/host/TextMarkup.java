// Stand-in host helper (no Minecraft counterpart): prints a Minecraft text component (class_2561) for the console,
// marking each styled run's colour and decorations compactly, e.g. "<green>Hello</green> <b>you</b>".
package standin.host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;

public final class TextMarkup {
    private TextMarkup() {
    }

    /**
     * The text with each run's markup: named colours by name, other colours as #rrggbb, then b, i, u, st, obf.
     * Tags shared with the next run stay open, so adjacent runs with the same style print as one.
     */
    public static String markup(class_2561 text) {
        List<String> texts = new ArrayList<>();
        List<List<String>> marks = new ArrayList<>();
        collect(text, class_2583.field_24360, texts, marks);
        StringBuilder out = new StringBuilder();
        List<String> open = new ArrayList<>();
        marks.add(List.of());
        texts.add("");
        for (int i = 0; i < texts.size(); i++) {
            List<String> m = marks.get(i);
            int keep = 0;
            while (keep < open.size() && keep < m.size() && open.get(keep).equals(m.get(keep))) {
                keep++;
            }
            while (open.size() > keep) {
                out.append("</").append(open.remove(open.size() - 1)).append('>');
            }
            for (String tag : m.subList(keep, m.size())) {
                out.append('<').append(tag).append('>');
                open.add(tag);
            }
            out.append(texts.get(i));
        }
        return out.toString();
    }

    private static void collect(class_2561 text, class_2583 parent, List<String> texts, List<List<String>> marks) {
        class_2583 style = text.style().withParent(parent);
        if (!text.literal().isEmpty()) {
            texts.add(text.literal());
            marks.add(marks(style));
        }
        for (class_2561 child : text.siblings()) {
            collect(child, style, texts, marks);
        }
    }

    private static List<String> marks(class_2583 s) {
        List<String> m = new ArrayList<>();
        if (s.color() != null) {
            m.add(colorName(s.color().rgb()));
        }
        if (Boolean.TRUE.equals(s.bold())) m.add("b");
        if (Boolean.TRUE.equals(s.italic())) m.add("i");
        if (Boolean.TRUE.equals(s.underlined())) m.add("u");
        if (Boolean.TRUE.equals(s.strikethrough())) m.add("st");
        if (Boolean.TRUE.equals(s.obfuscated())) m.add("obf");
        return m;
    }

    private static String colorName(int rgb) {
        for (class_124 f : class_124.values()) {
            if (f.method_543() && f.method_532() == rgb) {
                return f.method_537();
            }
        }
        return String.format("#%06x", rgb);
    }
}
