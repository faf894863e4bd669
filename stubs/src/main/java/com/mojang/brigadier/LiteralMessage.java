// Replacement for Mojang brigadier: a Message holding a plain string.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) { this.string = string; }
    public String getString() { return string; }
}
