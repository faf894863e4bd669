/*
 * Gets static class_2940 keys from class_8113 through Mixin accessors; Mixin replaces each
 * AssertionError body when it applies.
 */
package belvedor.mixin;

import net.minecraft.class_2940;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8113.class)
public interface DisplayAccessor {

    @Accessor("field_42401")
    static class_2940<?> npcs$translation() {
        throw new AssertionError();
    }

    /**
     * Declared with a wildcard type; Hologram passes a Vector3f through its unchecked value
     * helper.
     */
    @Accessor("field_42402")
    static class_2940<?> npcs$scale() {
        throw new AssertionError();
    }

    @Accessor("field_42368")
    static class_2940<Byte> npcs$billboard() {
        throw new AssertionError();
    }
}
