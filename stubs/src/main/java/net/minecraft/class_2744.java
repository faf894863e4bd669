// Stand-in for Minecraft's EntityEquipmentUpdateS2CPacket (intermediary class_2744): the items in
// an entity's equipment slots.
package net.minecraft;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps only the id and slot-item pairs for printing, with no wire codec.
 */
public class class_2744 implements class_2596<Object> {
    private final int id;
    private final List<Pair<class_1304, class_1799>> equipment;

    public class_2744(int id, List<Pair<class_1304, class_1799>> equipment) {
        this.id = id;
        this.equipment = List.copyOf(equipment);
    }

    @Override
    public String toString() {
        return "EntityEquipment[id=" + id + ", " + equipment.stream()
                .map(p -> p.getFirst().method_5923() + "=" + p.getSecond()).collect(Collectors.joining(", ")) + "]";
    }
}
