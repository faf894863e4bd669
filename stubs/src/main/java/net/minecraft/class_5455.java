// Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455) and its Immutable form (class_6890): the
// server's registry access, handed to RegistryOps.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
    /** Stand-in for DynamicRegistryManager.Immutable: the server's registries (the static ones of class_7923). */
    class class_6890 implements class_5455 {
        public class_6890() {
        }
    }
}
