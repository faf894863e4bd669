// Stand-in for Minecraft's Hand (intermediary class_1268): main hand and off hand.
package net.minecraft;

public enum class_1268 {
    field_5808, field_5810;

    @Override
    public String toString() {
        return this == field_5808 ? "main_hand" : "off_hand";
    }
}
