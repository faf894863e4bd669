/*
 * Lists the click kinds that can fire an NPC's actions; id() is the lowercase constant name, and
 * byId matches it ignoring case, returning null for unknown text.
 */
package belvedor.action;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Which click on the NPC triggers its action list.
 */
public enum ActionTrigger {
    ANY_CLICK,
    LEFT_CLICK,
    RIGHT_CLICK,
    CUSTOM;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static ActionTrigger byId(String id) {
        for (ActionTrigger t : values()) {
            if (t.id().equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }
}
