// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): the registry access handed to command
// registration and to item arguments.
package net.minecraft;

public class class_7157 {
    public class_7157() {
    }
}
