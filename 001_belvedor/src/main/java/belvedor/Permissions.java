package belvedor;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

/**
 * Permission checks routed through the Fabric Permissions API when it's installed, otherwise
 * falling back to the command-source permission level. Reflection keeps the mod working without
 * the permissions dependency.
 */
public final class Permissions {
    private static final Method SOURCE_CHECK;

    static {
        Method m = null;
        // The lookup only happens when the permissions mod is present. Otherwise SOURCE_CHECK
        // stays null.
        if (FabricLoader.getInstance().isModLoaded("fabric-permissions-api-v0")) {
            try {
                Class<?> api = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
                m = api.getMethod("check", class_2168.class, String.class, int.class);
            } catch (ReflectiveOperationException e) {
                BelveDorMod.LOGGER.warn("Fabric Permissions API found but could not be used", e);
            }
        }
        // A null value means every check uses the plain permission level.
        SOURCE_CHECK = m;
    }

    private Permissions() {}

    public static boolean check(class_2168 source, String node, int defaultLevel) {
        if (SOURCE_CHECK != null) {
            try {
                // If the call fails, the check falls back to the level check rather than denying.
                return (boolean) SOURCE_CHECK.invoke(null, source, node, defaultLevel);
            } catch (ReflectiveOperationException ignored) {
                // fall through to the op-level check
            }
        }
        return Compat.hasPermission(source, defaultLevel);
    }

    /**
     * For example, "3" checks level 3, while "npcs.vip" checks that node with a default level of
     * 2.
     */
    public static boolean check(class_3222 player, String node) {
        // A numeric value is a permission level; anything else is a permission node.
        class_2168 source = player.method_5671();
        try {
            return Compat.hasPermission(source, Integer.parseInt(node));
        } catch (NumberFormatException ignored) {
            return check(source, node, 2);
        }
    }
}
