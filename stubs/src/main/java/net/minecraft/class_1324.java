// Stand-in for Minecraft's EntityAttributeInstance (intermediary class_1324): one attribute's base value on an
// entity, reporting changes to a callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_1324 {
    private final class_6880<class_1320> attribute;
    private final Consumer<class_1324> onUpdate;
    private double baseValue;

    public class_1324(class_6880<class_1320> attribute, Consumer<class_1324> onUpdate) {
        this.attribute = attribute;
        this.onUpdate = onUpdate;
        this.baseValue = attribute.value().defaultValue();
    }

    /** Sets the base value; the callback runs when it changes. */
    public void method_6192(double value) {
        if (value != baseValue) {
            baseValue = value;
            onUpdate.accept(this);
        }
    }

    public String attributeId() {
        return attribute.id().toString();
    }

    public double baseValue() {
        return baseValue;
    }

    @Override
    public String toString() {
        return attributeId() + "=" + baseValue;
    }
}
