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
 * Centralized access to version-dependent Minecraft APIs.
 */
public final class Compat {
    /**
     * Every method wraps one game call, so an API change across game versions is absorbed here
     * instead of at each call site.
     */
    private Compat() {}

    /** A GameProfile with one textures property (or none when the skin is absent). */
    public static GameProfile createProfile(UUID id, String name, @Nullable String texture, @Nullable String signature) {
        // The signature may be null; it is stored on the property unchanged.
        GameProfile profile = new GameProfile(id, name);
        if (texture != null)
            profile.getProperties().put("textures", new Property("textures", texture, signature));
        return profile;
    }

    /** The textures property of a player's profile, or null when it has none. */
    @Nullable
    public static Property textures(class_3222 player) {
        // A profile can hold several textures properties; only the first is returned, and an empty
        // collection gives null.
        Collection<Property> props = player.method_7334().getProperties().get("textures");
        return props.isEmpty() ? null : props.iterator().next();
    }

    /** A tab-list entry with an optional display name. */
    public static class_2703.class_2705 infoEntry(UUID id, GameProfile profile, boolean listed, @Nullable class_2561 tabName) {
        // The two zero arguments and the trailing null are fixed for every entry; only id,
        // profile, listed and tabName vary.
        return new class_2703.class_2705(id, profile, listed, 0, class_1934.field_9215, tabName, 0, null);
    }

    /** The player-info actions sent for a fake player. */
    public static EnumSet<class_2703.class_5893> infoActions() {
        return EnumSet.of(
            class_2703.class_5893.field_29136,
            class_2703.class_5893.field_29137,
            class_2703.class_5893.field_40700,
            class_2703.class_5893.field_29139);
    }

    public static boolean hasPermission(class_2168 source, int level) {
        return source.method_9259(level);
    }

    /** A command source escalated to permission level 4. */
    public static class_2168 withOp(class_2168 source) {
        return source.method_9206(4);
    }

    /** Parses an SNBT string into a compound tag. */
    public static class_2487 parseSnbt(String snbt) throws CommandSyntaxException {
        return class_2522.method_10718(snbt);
    }

    /** Restores an entity from a tag, or null if it cannot be created. */
    @Nullable
    public static class_1297 loadEntity(class_2487 tag, class_3218 level) {
        // The e -> e callback hands the created entity back unchanged.
        return class_1299.method_17842(tag, level, class_3730.field_52444, e -> e);
    }

    /**
     * This string form is the id that BelveDorMod.level matches against, so both must use the
     * same format.
     */
    public static String levelId(class_3218 level) {
        return level.method_27983().method_29177().toString();
    }

    /** Teleports a player to a position in a level. */
    public static void teleport(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
        // An empty set is passed for the flag argument on every teleport.
        player.method_48105(level, x, y, z, Set.of(), yaw, pitch, true);
    }
}
