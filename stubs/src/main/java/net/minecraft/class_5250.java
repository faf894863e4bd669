// Stand-in for Minecraft's MutableText (intermediary class_5250): a literal text component that can be appended to
// and styled.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.host.TextMarkup;

public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text) {
        this.text = text;
    }

    @Override
    public String literal() {
        return text;
    }

    @Override
    public class_2583 style() {
        return style;
    }

    @Override
    public List<class_2561> siblings() {
        return Collections.unmodifiableList(siblings);
    }

    public class_5250 setStyle(class_2583 style) {
        this.style = style;
        return this;
    }

    /** Appends a child component. */
    public class_5250 method_10852(class_2561 child) {
        siblings.add(child);
        return this;
    }

    /** Applies a formatting (colour or decoration; RESET clears the style). */
    public class_5250 method_27692(class_124 formatting) {
        style = style.method_27706(formatting);
        return this;
    }

    /** Fields unset in this text's style are taken from the given style. */
    public class_5250 method_27696(class_2583 other) {
        style = style.withParent(other);
        return this;
    }

    @Override
    public String toString() {
        return TextMarkup.markup(this);
    }
}
