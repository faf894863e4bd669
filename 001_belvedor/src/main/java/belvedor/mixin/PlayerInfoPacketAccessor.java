/*
 * Lets the entries list of class_2703 be replaced; @Mutable lets the setter write to a final
 * field.
 */
package belvedor.mixin;

import java.util.List;

import net.minecraft.class_2703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2703.class)
public interface PlayerInfoPacketAccessor {

    @Mutable
    @Accessor("field_12369")
    void npcs$setEntries(List<class_2703.class_2705> entries);
}
