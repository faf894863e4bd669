/*
 * Holds a stored action as two strings; type() resolves the id through ActionType.byId on each
 * call, so an unknown id yields null, and toString omits an empty value.
 */
package belvedor.action;

/** One entry in an Action NPC's ordered action list. */
public class NpcAction {
    public String type;
    public String value;

    public NpcAction() {
    }

    public NpcAction(ActionType type, String value) {
        this.type = type.id();
        this.value = value;
    }

    public ActionType type() {
        return ActionType.byId(this.type);
    }

    @Override
    public String toString() {
        return value == null || value.isEmpty() ? type : type + " " + value;
    }
}
