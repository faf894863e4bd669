// Stand-in for Minecraft's EntityDimensions (intermediary class_4048): an entity type's size and eye height.
package net.minecraft;

public record class_4048(float width, float height, float comp_2187) {
}
