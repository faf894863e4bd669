// Stand-in for Minecraft's NbtElement (intermediary class_2520): any NBT tag; toString gives its SNBT form.
package net.minecraft;

public interface class_2520 {
    /** The tag kind's name, e.g. "int", "string", "compound". */
    String kind();
}
