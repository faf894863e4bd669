// Stand-in for Minecraft's EntityAttributesS2CPacket (intermediary class_2781): base values of an
// entity's attributes.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps the id and attribute instances with no wire codec; only base values print.
 */
public class class_2781 implements class_2596<Object> {
    private final int id;
    private final List<class_1324> attributes;

    public class_2781(int id, Collection<class_1324> attributes) {
        this.id = id;
        this.attributes = List.copyOf(attributes);
    }

    @Override
    public String toString() {
        return "EntityAttributes[id=" + id + ", " + attributes.stream()
                .map(a -> a.attributeId() + "=" + a.baseValue()).collect(Collectors.joining(", ")) + "]";
    }
}
