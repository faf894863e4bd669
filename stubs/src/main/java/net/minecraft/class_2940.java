// Stand-in for Minecraft's TrackedData (intermediary class_2940): the index and value type of one synced entity field.
package net.minecraft;

public record class_2940<T>(int comp_2327, class_2941<T> handler) {
    @Override
    public String toString() {
        return comp_2327 + ":" + handler;
    }
}
