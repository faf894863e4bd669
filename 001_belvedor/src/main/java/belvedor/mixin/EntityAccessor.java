/*
 * Reaches static fields of class_1297 through Mixin accessors, whose AssertionError bodies Mixin
 * replaces at runtime.
 */
package belvedor.mixin;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1297;
import net.minecraft.class_2940;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1297.class)
public interface EntityAccessor {

    @Accessor("field_5978")
    static AtomicInteger npcs$entityCounter() {
        throw new AssertionError();
    }

    @Accessor("field_5990")
    static class_2940<Byte> npcs$sharedFlags() {
        throw new AssertionError();
    }

    @Accessor("field_18064")
    static class_2940<class_4050> npcs$pose() {
        throw new AssertionError();
    }
}
