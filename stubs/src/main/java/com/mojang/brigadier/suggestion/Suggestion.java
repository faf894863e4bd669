// Replacement for Mojang brigadier: one completion: replacement text for a span of the input, with an optional tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.Objects;

public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) { this(range, text, null); }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    /** The input with this suggestion's span replaced by its text. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    /** This suggestion widened to cover a larger span of the command, keeping the surrounding input. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) {
            return this;
        }
        String widened = command.substring(range.getStart(), this.range.getStart()) + text
            + command.substring(this.range.getEnd(), range.getEnd());
        return new Suggestion(range, widened, tooltip);
    }

    public int compareToIgnoreCase(Suggestion o) { return text.compareToIgnoreCase(o.text); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text)
            && Objects.equals(s.tooltip, tooltip);
    }

    public int hashCode() { return Objects.hash(range, text, tooltip); }
}
