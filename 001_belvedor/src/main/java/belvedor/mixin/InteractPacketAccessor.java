/*
 * Reads the int field field_12870 of class_2824; the packet listener mixin uses it to look up
 * NPCs.
 */
package belvedor.mixin;

import net.minecraft.class_2824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2824.class)
public interface InteractPacketAccessor {

    @Accessor("field_12870")
    int npcs$entityId();
}
