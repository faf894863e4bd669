/*
 * Collects stateless static helpers that the mod calls instead of reaching into Minecraft and
 * authlib members at each call site. They cover building and reading skin profiles, building
 * tab-list entries and action sets for NPCs, permission checks, SNBT parsing, entity loading,
 * level ids and teleporting. None keeps state, so they can be called in any order.
 */
package belvedor;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

import org.jetbrains.annotations.Nullable;

/**
 * Thin wrappers over Minecraft API members used by the mod.
 */
public final class Compat {
    private Compat() {
    }

    /**
     * A "textures" property is added only when texture is non-null, and signature is passed
     * through as given, even when it is null; with a null texture the profile has no textures
     * property at all.
     */
    public static GameProfile createProfile(UUID id, String name,
                                            @Nullable String texture, @Nullable String signature) {
        GameProfile profile = new GameProfile(id, name);
        if (texture != null) {
            profile.getProperties().put("textures",
                    new Property("textures", texture, signature));
        }
        return profile;
    }

    @Nullable
    public static Property textures(class_3222 player) {
        // Returns the first "textures" property, or null when the player's profile has none, which
        // matches profiles built by createProfile with a null texture.
        Collection<Property> props = player.method_7334().getProperties().get("textures");
        return props.isEmpty() ? null : props.iterator().next();
    }

    public static class_2703.class_2705 infoEntry(UUID id, GameProfile profile,
                                                  boolean listed, @Nullable class_2561 tabName) {
        // Only id, profile, listed and tabName vary between entries; every other argument is
        // fixed.
        return new class_2703.class_2705(id, profile, listed, 0,
                class_1934.field_9215, tabName, true, 0, null);
    }

    /** Player-info actions sent when showing an NPC in the tab list. */
    public static EnumSet<class_2703.class_5893> infoActions() {
        // Builds a new mutable set on each call, so a caller can change the returned set without
        // affecting later calls.
        EnumSet<class_2703.class_5893> set = EnumSet.of(
                class_2703.class_5893.field_29136,
                class_2703.class_5893.field_29137,
                class_2703.class_5893.field_40700,
                class_2703.class_5893.field_29139);
        set.add(class_2703.class_5893.field_54981);
        return set;
    }

    public static boolean hasPermission(class_2168 source, int level) {
        return source.method_9259(level);
    }

    public static class_2168 withOp(class_2168 source) {
        return source.method_9206(4);
    }

    public static class_2487 parseSnbt(String snbt) throws CommandSyntaxException {
        return class_2522.method_67315(snbt);
    }

    @Nullable
    public static class_1297 loadEntity(class_2487 tag, class_3218 level) {
        // The e -> e function hands each loaded entity back unchanged.
        return class_1299.method_17842(tag, level, class_3730.field_52444, e -> e);
    }

    public static String levelId(class_3218 level) {
        // BelveDorMod.level() compares stored world ids against this string form.
        return level.method_27983().method_29177().toString();
    }

    public static void teleport(class_3222 player, class_3218 level,
                                double x, double y, double z, float yaw, float pitch) {
        // Position and rotation come from the caller; the empty set and true are fixed on every
        // call.
        player.method_48105(level, x, y, z, Set.of(), yaw, pitch, true);
    }
}
