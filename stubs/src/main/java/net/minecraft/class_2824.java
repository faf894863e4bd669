// Stand-in for Minecraft's PlayerInteractEntityC2SPacket (intermediary class_2824): a client's
// attack or interaction with an entity id; handed to a handler (class_5908) by kind.
package net.minecraft;

public class class_2824 implements class_2596<class_3244> {
    private final int field_12870;
    /** The hand of an interaction; null for an attack. */
    private final class_1268 hand;

    private class_2824(int entityId, class_1268 hand) {
        this.field_12870 = entityId;
        this.hand = hand;
    }

    public static class_2824 attack(int entityId) {
        return new class_2824(entityId, null);
    }

    public static class_2824 interact(int entityId, class_1268 hand) {
        return new class_2824(entityId, hand);
    }

    public int entityId() {
        return field_12870;
    }

    /** handle: calls the handler method for this packet's kind. */
    public void method_34209(class_5908 handler) {
        if (hand == null) {
            handler.method_34218();
        } else {
            handler.method_34219(hand);
        }
    }

    @Override
    public String toString() {
        return "Interact[id=" + field_12870 + ", " + (hand == null ? "attack" : hand == class_1268.field_5808 ? "interact main_hand" : "interact off_hand") + "]";
    }

    /** Stand-in for PlayerInteractEntityC2SPacket.Handler. */
    public interface class_5908 {
        void method_34219(class_1268 hand);

        void method_34220(class_1268 hand, class_243 pos);

        void method_34218();
    }
}
