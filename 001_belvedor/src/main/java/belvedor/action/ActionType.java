package belvedor.action;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * An action for an Action NPC to run on click, in declaration order. Unknown ids resolve to
 * {@code null} and are skipped.
 */
public enum ActionType {
    MESSAGE(true),
    PLAYER_COMMAND(true),
    PLAYER_COMMAND_AS_OP(true),
    CONSOLE_COMMAND(true),
    PLAY_SOUND(true),
    WAIT(true),
    NEED_PERMISSION(true),
    EXECUTE_RANDOM_ACTION(false),
    BLOCK_UNTIL_DONE(false);

    /**
     * False only for the two actions that act on the list itself and ignore their value.
     */
    private final boolean requiresValue;

    ActionType(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean requiresValue() {
        return requiresValue;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static ActionType byId(String id) {
        // Matching ignores case. Null means the action is skipped when run rather than rejected.
        for (ActionType t : values()) {
            if (t.id().equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }
}
