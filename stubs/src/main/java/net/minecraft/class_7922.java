// Stand-in for Minecraft's DefaultedRegistry (intermediary class_7922): a registry with a default id, reported for
// values it does not hold.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
