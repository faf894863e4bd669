// Replacement for Mojang brigadier: a piece of text shown to the user (error messages, tooltips).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
