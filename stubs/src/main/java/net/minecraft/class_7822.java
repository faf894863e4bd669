// Stand-in for Minecraft's PublicPlayerSession (intermediary class_7822): only its serialized form
// (class_7823) is named, as the chat-session type of a player-list entry (always null here).
package net.minecraft;

public final class class_7822 {
    private class_7822() {}

    /** Stand-in for PublicPlayerSession.Serialized: a type only. */
    public static final class class_7823 {
        private class_7823() {}
    }
}
