// Stand-in for Minecraft's RegistryWrapper (intermediary class_7225) with its WrapperLookup (class_7874): the registry
// lookup type that RegistryOps is built with.
package net.minecraft;

public interface class_7225 {
    /** Stand-in for RegistryWrapper.WrapperLookup: a source of registries (here the fixed ones of class_7923). */
    interface class_7874 {
    }
}
