// Stand-in for Minecraft's PlayerRemoveS2CPacket (intermediary class_7828): removes profiles from a
// client's player list.
package net.minecraft;

import java.util.List;
import java.util.UUID;

public record class_7828(List<UUID> profileIds) implements class_2596<Object> {
    @Override
    public String toString() {
        return "PlayerRemove[uuids=" + profileIds + "]";
    }
}
