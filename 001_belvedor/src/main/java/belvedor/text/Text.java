/*
 * Turns a string with angle-bracket tags and legacy '&' or '§' codes into one class_5250 whose
 * children each carry a resolved style. parse builds a fresh Parser, which walks the input once:
 * plain characters accumulate in text, and each accepted tag or code first flushes that text under
 * the style of the frame on top of the stack, then pushes or pops frames. Gradient and rainbow
 * frames defer colouring: text flushed inside them is parked as pieces and coloured one code point
 * at a time when the frame closes, then handed to root or to an enclosing gradient. At the end of
 * input every frame still open is closed, so an unclosed tag runs to the end.
 */
package belvedor.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/**
 * Parses the NPCs formatting language into Minecraft text components.
 * Supports &lt;bold&gt; &lt;italic&gt; &lt;underlined&gt; &lt;strikethrough&gt; &lt;obfuscated&gt;,
 * &lt;color:x&gt; / &lt;x&gt; (named or #RRGGBB), and &lt;gradient:...&gt; / &lt;rainbow&gt;.
 * Tags are closable with &lt;/name&gt;; &lt;reset&gt; and &lt;newline&gt; are available too.
 * Legacy '&' / '§' codes (&amp;0-f, &amp;k-o, &amp;r, &amp;#RRGGBB) are also understood.
 */
public final class Text {
    private Text() {
    }

    public static class_2561 parse(String input) {
        return new Parser(input).run();
    }

    public static String strip(String input) {
        // Parses first and returns only the plain characters, so accepted tags and codes vanish
        // while escaped brackets and rejected tags remain as text.
        return parse(input).getString();
    }

    private static final class Frame {
        final String tag;
        final class_2583 style;
        final List<Integer> gradient;  // null unless a gradient/rainbow tag
        final boolean rainbow;
        /**
         * Holds only the text flushed directly under this frame; closeTop counts its code points
         * to get the gradient length.
         */
        final StringBuilder buffer = new StringBuilder();

        Frame(String tag, class_2583 style, List<Integer> gradient, boolean rainbow) {
            this.tag = tag;
            this.style = style;
            this.gradient = gradient;
            this.rainbow = rainbow;
        }
    }

    private static final class Parser {
        private final String in;
        private final class_5250 root = class_2561.method_43470("");
        private final Deque<Frame> stack = new ArrayDeque<>();
        private final StringBuilder text = new StringBuilder();

        Parser(String in) {
            this.in = in;
            // The bottom frame has an empty tag and is never popped, because every close loop
            // stops at size 1; its style sets italic off explicitly, so every component carries
            // that setting unless a tag changes it.
            stack.push(new Frame("", class_2583.field_24360.method_10978(false), null, false));
        }

        class_2561 run() {
            int i = 0;
            while (i < in.length()) {
                char c = in.charAt(i);
                // A backslash before '<' yields a literal '<' and skips both characters, so the
                // following tag is printed as text.
                if (c == '\\' && i + 1 < in.length() && in.charAt(i + 1) == '<') {
                    text.append('<');
                    i += 2;
                    continue;
                }
                if (c == '<') {
                    // With no '>' ahead, indexOf returns -1 and end > i fails; a tag that
                    // handleTag rejects also falls through, so the '<' is kept as a literal and
                    // scanning resumes at the next character.
                    int end = in.indexOf('>', i);
                    if (end > i && handleTag(in.substring(i + 1, end))) {
                        i = end + 1;
                        continue;
                    }
                }
                if ((c == '&' || c == '§') && i + 1 < in.length()) {
                    int consumed = handleLegacy(i);
                    if (consumed > 0) {
                        i += consumed;
                        continue;
                    }
                }
                text.append(c);
                i++;
            }
            // Pending text is flushed before the remaining frames close, so it still gets the
            // styles that are open.
            flush();
            while (stack.size() > 1) {
                closeTop();
            }
            return root;
        }

        private Frame top() {
            return stack.peek();
        }

        private void flush() {
            if (text.isEmpty()) {
                return;
            }
            Frame gradientFrame = null;
            // ArrayDeque iterates from the top, so the innermost open gradient receives the text.
            for (Frame f : stack) {
                if (f.gradient != null) {
                    gradientFrame = f;
                    break;
                }
            }
            if (gradientFrame != null) {
                // Buffer the text but emit one component per code point later; we record the
                // style now and resolve colours when the owning gradient frame closes.
                gradientFrame.buffer.append(text);
                // The piece keeps the top frame's style, so bold or other tags nested inside the
                // gradient still apply; closeTop later replaces only the colour.
                gradientPieces(gradientFrame).add(new Piece(text.toString(), top().style, false));
            } else {
                root.method_10852(class_2561.method_43470(text.toString()).method_27696(top().style));
            }
            text.setLength(0);
        }

        private record Piece(String text, class_2583 style, boolean coloured) {
        }

        private final Map<Frame, List<Piece>> pieces = new IdentityHashMap<>();

        private List<Piece> gradientPieces(Frame f) {
            return pieces.computeIfAbsent(f, k -> new ArrayList<>());
        }

        private void closeTop() {
            flush();
            Frame f = stack.pop();
            if (f.gradient == null) {
                return;
            }
            List<Piece> list = pieces.remove(f);
            if (list == null) {
                return;
            }
            // Only the frame's own characters count: for <gradient:#ff0000:#0000ff>abc</gradient>
            // total is 3, and a, b and c get indexes 0, 1 and 2, i.e. red, 0x7F007F and blue.
            int total = f.buffer.codePointCount(0, f.buffer.length());
            int index = 0;
            List<Piece> done = new ArrayList<>();
            for (Piece p : list) {
                // Characters an inner gradient already coloured keep their colour and take no index.
                if (p.coloured) {
                    done.add(p);
                    continue;
                }
                // Splitting by code point keeps surrogate pairs together in one component.
                int[] cps = p.text.codePoints().toArray();
                for (int cp : cps) {
                    int color = f.rainbow ? rainbow(index, total) : gradient(f.gradient, index, total);
                    done.add(new Piece(new String(Character.toChars(cp)), p.style
                            .method_27703(class_5251.method_27717(color)), true));
                    index++;
                }
            }
            // Inside another gradient, the characters join the outer one's pieces, so they are
            // emitted in their place among its text.
            for (Frame outer : stack) {
                if (outer.gradient != null) {
                    gradientPieces(outer).addAll(done);
                    return;
                }
            }
            for (Piece p : done) {
                root.method_10852(class_2561.method_43470(p.text).method_27696(p.style));
            }
        }

        private void push(String tag, class_2583 style) {
            // Text before the tag is flushed under the old style before the new frame takes
            // effect.
            flush();
            stack.push(new Frame(tag, style, null, false));
        }

        // returns true if the whole <...> was consumed as a tag
        private boolean handleTag(String raw) {
            String tag = raw.trim();
            if (tag.isEmpty()) {
                return false;
            }
            String lower = tag.toLowerCase(Locale.ROOT);
            if (lower.equals("newline") || lower.equals("br")) {
                text.append('\n');
                return true;
            }
            if (lower.equals("reset")) {
                flush();
                while (stack.size() > 1) {
                    closeTop();
                }
                return true;
            }
            if (lower.startsWith("/")) {
                // The closing name goes through canonical, so </b> closes <bold> and </red> closes
                // any colour frame; an argument after ':' is ignored.
                String name = canonical(lower.substring(1).split(":", 2)[0]);
                boolean found = false;
                for (Frame f : stack) {
                    if (f.tag.equals(name)) {
                        found = true;
                        break;
                    }
                }
                if (!found || name.isEmpty()) {
                    return !name.isEmpty(); // eat closing tags that match nothing open; a bare </> passes through
                }
                // Every frame above the match is closed as well: in <bold><red>x</bold>y, the y
                // has neither bold nor red.
                while (stack.size() > 1) {
                    String t = top().tag;
                    closeTop();
                    if (t.equals(name)) {
                        break;
                    }
                }
                return true;
            }
            // A leading '!' sets the decoration to false instead of true, e.g. <!italic>; colour
            // and gradient tags ignore it.
            boolean negate = lower.startsWith("!");
            if (negate) {
                lower = lower.substring(1);
            }
            // Splitting on every ':' yields the colour arguments, e.g. gradient:red:#00ff00:blue
            // gives three stops.
            String[] parts = lower.split(":");
            String name = canonical(parts[0]);
            class_2583 cur = top().style;
            switch (name) {
                case "bold" -> push(name, cur.method_10982(!negate));
                case "italic" -> push(name, cur.method_10978(!negate));
                case "underlined" -> push(name, cur.method_30938(!negate));
                case "strikethrough" -> push(name, cur.method_36140(!negate));
                case "obfuscated" -> push(name, cur.method_36141(!negate));
                case "color" -> {
                    // Only the explicit forms take an argument; for shorthand like <red> or
                    // <#ff0000> the tag name itself is the colour, and a value that does not parse
                    // leaves the whole tag as literal text.
                    boolean explicit = parts[0].equals("color") || parts[0].equals("c") || parts[0].equals("colour");
                    if (explicit && parts.length < 2) {
                        return false;
                    }
                    Integer rgb = color(explicit ? parts[1] : parts[0]);
                    if (rgb == null) {
                        return false;
                    }
                    push(name, cur.method_27703(class_5251.method_27717(rgb)));
                }
                case "gradient", "rainbow" -> {
                    List<Integer> colors = new ArrayList<>();
                    // Arguments that are not colours are skipped without notice.
                    for (int k = 1; k < parts.length; k++) {
                        Integer rgb = color(parts[k]);
                        if (rgb != null) {
                            colors.add(rgb);
                        }
                    }
                    // A gradient with no usable stop falls back to white then black, and a single
                    // stop is doubled so the text gets one solid colour; rainbow never reads the
                    // list.
                    if (name.equals("gradient")) {
                        if (colors.isEmpty()) {
                            colors.add(0xFFFFFF);
                            colors.add(0x000000);
                        } else if (colors.size() == 1) {
                            colors.add(colors.get(0));
                        }
                    }
                    flush();
                    // colours are resolved when this frame closes
                    stack.push(new Frame(name, cur, colors, name.equals("rainbow")));
                }
                default -> {
                    // A name that canonical left unchanged and that is not a colour returns false,
                    // so the tag stays literal text.
                    Integer rgb = color(lower);
                    if (rgb == null) {
                        return false;
                    }
                    push("color", cur.method_27703(class_5251.method_27717(rgb)));
                }
            }
            return true;
        }

        // returns consumed length (2 for a legacy code, 8 for &#RRGGBB, 0 if not a code)
        private int handleLegacy(int i) {
            char code = Character.toLowerCase(in.charAt(i + 1));
            // The bounds check needs seven characters after the '&', e.g. &#12AB34 consumes 8; a
            // shorter tail falls through to the single-code lookup below.
            if (code == '#' && i + 8 <= in.length()) {
                Integer rgb = color(in.substring(i + 1, i + 8));
                if (rgb == null) {
                    return 0;
                }
                legacyColor(cur -> cur.method_27703(class_5251.method_27717(rgb)));
                return 8;
            }
            // A character with no class_124 match returns 0, so the '&' or '§' is printed as text.
            class_124 fmt = class_124.method_544(code);
            if (fmt == null) {
                return 0;
            }
            // class_124.field_1070 closes every frame the way <reset> does; codes whose
            // method_543() holds are handled as colours, and the rest push a decoration onto the
            // current style.
            if (fmt == class_124.field_1070) {
                flush();
                while (stack.size() > 1) {
                    closeTop();
                }
            } else if (fmt.method_543()) {
                legacyColor(cur -> cur.method_10977(fmt));
            } else {
                push("legacy", top().style.method_27706(fmt));
            }
            return 2;
        }

        // a legacy colour closes open legacy frames and clears decorations on top of the base style
        private void legacyColor(UnaryOperator<class_2583> op) {
            flush();
            // Only consecutive legacy frames on top are closed; the first tag frame below them
            // stops the loop.
            while (stack.size() > 1 && top().tag.equals("legacy")) {
                closeTop();
            }
            // The new style starts from the bottom frame with all five decorations forced off, so
            // &c after &l gives coloured text that is not bold.
            push("legacy", op.apply(stack.peekLast().style.method_10982(false).method_10978(false)
                    .method_30938(false).method_36140(false).method_36141(false)));
        }
    }

    // ---- helpers ----------------------------------------------------------

    private static String canonical(String name) {
        return switch (name) {
            case "b" -> "bold";
            case "i", "em" -> "italic";
            case "u", "underline" -> "underlined";
            case "st" -> "strikethrough";
            case "obf" -> "obfuscated";
            case "c", "colour" -> "color";
            default -> {
                // a bare named colour or hex works as <red>/<#ff0000> shorthand
                class_124 named = class_124.method_533(name);
                // grey and dark_grey are accepted alongside the class_124 names, matching the
                // aliases that color() maps.
                if (name.startsWith("#") || (named != null && named.method_543())
                        || name.equals("grey") || name.equals("dark_grey")) {
                    yield "color";
                }
                yield name;
            }
        };
    }

    private static Integer color(String s) {
        s = s.trim().toLowerCase(Locale.ROOT);
        // Hex needs exactly '#' plus six digits; invalid digits return null, and a shorter form
        // such as #fff is not read as hex.
        if (s.startsWith("#") && s.length() == 7) {
            try {
                return Integer.parseInt(s.substring(1), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (s.equals("grey")) {
            s = "gray";
        }
        if (s.equals("dark_grey")) {
            s = "dark_gray";
        }
        class_124 f = class_124.method_533(s);
        // A named colour counts only when method_543() holds and method_532() is non-null;
        // anything else yields null.
        return f != null && f.method_543() && f.method_532() != null ? f.method_532() : null;
    }

    private static int gradient(List<Integer> colors, int index, int total) {
        // With one character or none, the first stop is used.
        if (total <= 1) {
            return colors.get(0);
        }
        // Worked case, three stops and total 5: index 3 gives t = 0.75, scaled = 1.5, seg = 1 and
        // local = 0.5, halfway between the second and third stops.
        float t = (float) index / (total - 1);
        float scaled = t * (colors.size() - 1);
        // The clamp keeps the last character (t = 1, scaled = 2) in the final segment with local =
        // 1 instead of reading past the list.
        int seg = Math.min((int) scaled, colors.size() - 2);
        float local = scaled - seg;
        return lerp(colors.get(seg), colors.get(seg + 1), local);
    }

    private static int rainbow(int index, int total) {
        // The hue runs from 0 up to (total-1)/total, e.g. total 4 gives 0, 0.25, 0.5 and 0.75; the
        // mask keeps only the low 24 bits.
        float hue = total <= 0 ? 0f : (float) index / total;
        return class_3532.method_15369(hue, 1f, 1f) & 0xFFFFFF;
    }

    private static int lerp(int a, int b, float t) {
        // Each channel is interpolated separately and truncated, e.g. 0xFF0000 to 0x0000FF at t =
        // 0.5 gives r = 127, g = 0 and b = 127, which is 0x7F007F.
        int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | bl;
    }
}
