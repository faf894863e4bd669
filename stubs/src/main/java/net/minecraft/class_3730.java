// Stand-in for Minecraft's SpawnReason (intermediary class_3730): why an entity was created (LOAD: from saved data).
package net.minecraft;

public enum class_3730 {
    field_16459, field_16462, field_52444
}
