// Stand-in for Minecraft's EntityPassengersSetS2CPacket (intermediary class_2752): the entities
// riding a vehicle; read from a buffer (VarInt vehicle, VarInt array) by its codec.
package net.minecraft;

import java.util.Arrays;

public class class_2752 implements class_2596<Object> {
    public static final class_9139<class_2540, class_2752> field_47986 = class_9139.of(
            (buf, packet) -> buf.method_10804(packet.vehicle).method_10806(packet.passengers),
            buf -> new class_2752(buf.readVarInt(), buf.readIntArray()));

    private final int vehicle;
    private final int[] passengers;

    private class_2752(int vehicle, int[] passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers;
    }

    @Override
    public String toString() {
        return "EntityPassengers[vehicle=" + vehicle + ", passengers=" + Arrays.toString(passengers) + "]";
    }
}
