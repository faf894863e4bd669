// Stand-in for Minecraft's EntityTrackerUpdateS2CPacket (intermediary class_2739): tracked data
// values (id=value) of an entity.
package net.minecraft;

import java.util.List;

public class class_2739 implements class_2596<Object> {
    private final int id;
    private final List<class_2945.class_7834<?>> values;

    public class_2739(int id, List<class_2945.class_7834<?>> values) {
        this.id = id;
        this.values = List.copyOf(values);
    }

    @Override
    public String toString() {
        return "EntityData[id=" + id + ", " + values + "]";
    }
}
