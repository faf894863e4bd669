/*
 * Gets four static class_2940 keys of class_8113.class_8123 through Mixin accessors; Hologram
 * pairs them with values in its entity-data packets.
 */
package belvedor.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8113.class_8123.class)
public interface TextDisplayAccessor {

    @Accessor("field_42435")
    static class_2940<class_2561> npcs$text() {
        throw new AssertionError();
    }

    @Accessor("field_42436")
    static class_2940<Integer> npcs$lineWidth() {
        throw new AssertionError();
    }

    /**
     * Hologram sets bits 0x1, 0x2, 0x8 and 0x10 here from its data.
     */
    @Accessor("field_42439")
    static class_2940<Byte> npcs$styleFlags() {
        throw new AssertionError();
    }

    /**
     * Takes the ARGB integer that Hologram.background returns.
     */
    @Accessor("field_42437")
    static class_2940<Integer> npcs$background() {
        throw new AssertionError();
    }
}
