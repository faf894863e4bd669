// Stand-in for Minecraft's Text (intermediary class_2561): a text component (literal content, style, child components).
package net.minecraft;

import java.util.List;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    /** A new literal text with an empty style. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** This component's own literal content (without children). */
    String literal();

    /** This component's own style (children inherit its set fields). */
    class_2583 style();

    /** The child components, in order. */
    List<class_2561> siblings();

    /** The visible characters of this text and all its children. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(literal());
        for (class_2561 child : siblings()) {
            sb.append(child.getString());
        }
        return sb.toString();
    }

    /** A mutable shallow copy (same content and style, own list of the same children). */
    default class_5250 method_27661() {
        class_5250 copy = new class_5250(literal());
        copy.setStyle(style());
        siblings().forEach(copy::method_10852);
        return copy;
    }
}
