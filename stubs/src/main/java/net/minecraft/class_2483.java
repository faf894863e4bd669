// Stand-in for Minecraft's list-like NBT tags (AbstractNbtList, intermediary class_2483, standing for the list tag and
// the byte, int and long array tags): arrayType is 'B', 'I' or 'L' for an array, 0 for a list.
package net.minecraft;

import java.util.List;
import java.util.stream.Collectors;

public record class_2483(char arrayType, List<class_2520> elements) implements class_2520 {
    @Override
    public String kind() {
        return switch (arrayType) {
            case 'B' -> "byte array";
            case 'I' -> "int array";
            case 'L' -> "long array";
            default -> "list";
        };
    }

    @Override
    public String toString() {
        String body = elements.stream().map(String::valueOf).collect(Collectors.joining(","));
        return "[" + (arrayType == 0 ? "" : arrayType + ";") + body + "]";
    }
}
