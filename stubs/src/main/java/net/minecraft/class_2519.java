// Stand-in for Minecraft's NbtString (intermediary class_2519): a string tag.
package net.minecraft;

public record class_2519(String value) implements class_2520 {
    @Override
    public String kind() {
        return "string";
    }

    @Override
    public String toString() {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
