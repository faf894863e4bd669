// Stand-in for Minecraft's numeric NBT tags (AbstractNbtNumber, intermediary class_2514, standing for the byte,
// short, int, long, float and double tags): the value's Java type is the tag's type.
package net.minecraft;

public record class_2514(Number value) implements class_2520 {
    @Override
    public String kind() {
        return value instanceof Byte ? "byte" : value instanceof Short ? "short" : value instanceof Integer ? "int"
                : value instanceof Long ? "long" : value instanceof Float ? "float" : "double";
    }

    @Override
    public String toString() {
        return value + (value instanceof Integer ? "" : value instanceof Long ? "L" : kind().substring(0, 1));
    }
}
