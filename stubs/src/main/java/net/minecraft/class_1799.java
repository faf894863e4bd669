// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item and a count, with its display name and the
// JSON codec {"id": "minecraft:...", "count": n}.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * Holds only an item and a count; the codec reads and writes just "id" and "count", so
 * "components", which the game's ItemStack codec also carries, is ignored on parse and never
 * written.
 */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1792.byId(class_2960.of("air")), 0);

    /** Encodes to {"id", "count"} and parses it back; count defaults to 1 and must be 1..99. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "id").flatMap(ops::getStringValue).flatMap(id -> {
                class_2960 key = class_2960.tryParse(id);
                class_1792 item = key == null ? null : class_1792.byId(key);
                if (item == null || item == field_8037.item) {
                    return DataResult.error(() -> "Unknown item id: " + id);
                }
                DataResult<Number> count = ops.get(input, "count").result().isPresent()
                        ? ops.get(input, "count").flatMap(ops::getNumberValue) : DataResult.success(1);
                return count.flatMap(n -> n.intValue() >= 1 && n.intValue() <= 99 && n.doubleValue() == n.intValue()
                        ? DataResult.success(new class_1799(item, n.intValue()))
                        : DataResult.error(() -> "Item count must be a whole number in [1;99]: " + n));
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (stack.method_7960()) {
                return DataResult.error(() -> "Cannot encode an empty item stack");
            }
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(stack.item.id().toString()));
            map.put("count", ops.createInt(stack.count));
            return DataResult.success(ops.createMap(map));
        }
    };

    private final class_1792 item;
    private final int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Air or a count of zero or less. */
    public boolean method_7960() {
        return item == field_8037.item || count <= 0;
    }

    /** The item's display name. */
    public class_2561 method_7964() {
        return class_2561.method_43470(item.displayName());
    }

    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
