/*
 * Exposes the static class_2940<Byte> field field_7518 of class_1657; Mixin replaces the
 * AssertionError body.
 */
package belvedor.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1657.class)
public interface AvatarAccessor {

    @Accessor("field_7518")
    static class_2940<Byte> npcs$skinLayers() {
        throw new AssertionError();
    }
}
