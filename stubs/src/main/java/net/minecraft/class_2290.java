// Stand-in for Minecraft's ItemStackArgument (intermediary class_2290): a parsed item, turned into stacks.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2290 {
    private final class_1792 item;

    public class_2290(class_1792 item) {
        this.item = item;
    }

    /** A stack of the item; with check, more than the item's stack limit is refused. */
    public class_1799 method_9781(int amount, boolean checkOverstack) throws CommandSyntaxException {
        if (checkOverstack && amount > item.maxCount()) {
            throw new SimpleCommandExceptionType(class_2561.method_43470(
                    "Can't give more than " + item.maxCount() + " of " + item.displayName())).create();
        }
        return new class_1799(item, amount);
    }

    @Override
    public String toString() {
        return item.toString();
    }
}
