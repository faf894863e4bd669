// Stand-in for Minecraft's EntityAttribute (intermediary class_1320): an attribute with its default value.
package net.minecraft;

public record class_1320(double defaultValue) {
}
