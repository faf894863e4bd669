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

import org.jetbrains.annotations.Nullable;

/**
 * Gathers the game calls whose names or signatures depend on the Minecraft version in one place.
 */
public final class Compat {
    /**
     * Static helpers only, so no instances are created.
     */
    private Compat() {}

    // ---------------------------------------------------------------- identity & skins

    /** A {@link GameProfile} carrying a textures property when a texture is given. */
    public static GameProfile createProfile(UUID id, String name, @Nullable String texture, @Nullable String signature) {
        GameProfile profile = new GameProfile(id, name);
        if (texture != null) {
            profile.getProperties().put("textures", new Property("textures", texture, signature));
        }
        return profile;
    }

    /** The textures property a player is currently wearing, or {@code null} with none. */
    @Nullable
    public static Property textures(class_3222 player) {
        // Only the first textures property is returned. An empty collection gives null rather than
        // an exception.
        Collection<Property> props = player.method_7334().getProperties().get("textures");
        return props.isEmpty() ? null : props.iterator().next();
    }

    // ---------------------------------------------------------------- tab-list packet

    /** A player-info entry with latency 0, the default game mode and an optional tab name. */
    public static class_2703.class_2705 infoEntry(UUID id, GameProfile profile, boolean listed,
                                                  @Nullable class_2561 tabName) {
        // Every entry is sent with latency 0 and the field_9215 game mode. Only the listed flag
        // and the tab name vary per call.
        return new class_2703.class_2705(id, profile, listed, 0, class_1934.field_9215, tabName, null);
    }

    /**
     * A new mutable set is built on each call, so a caller may change it without affecting other
     * callers.
     */
    public static EnumSet<class_2703.class_5893> infoActions() {
        return EnumSet.of(
                class_2703.class_5893.field_29136,
                class_2703.class_5893.field_29137,
                class_2703.class_5893.field_40700,
                class_2703.class_5893.field_29139
        );
    }

    // ---------------------------------------------------------------- permissions

    public static boolean hasPermission(class_2168 source, int level) {
        return source.method_9259(level);
    }

    /**
     * Raises the source to level 4, the level ActionRunner uses for PLAYER_COMMAND_AS_OP.
     */
    public static class_2168 withOp(class_2168 source) {
        return source.method_9206(4);
    }

    // ---------------------------------------------------------------- stored entities

    /** Parses an entity's SNBT. */
    public static class_2487 parseSnbt(String snbt) throws CommandSyntaxException {
        return class_2522.method_10718(snbt);
    }

    /** Builds an entity back from its tag; null for an entity type the server can't (re)create. */
    @Nullable
    public static class_1297 loadEntity(class_2487 tag, class_3218 level) {
        // The identity callback returns the created entity unchanged. Null comes back when the
        // tag's type cannot be built.
        return class_1299.method_17842(tag, level, entity -> entity);
    }

    // ---------------------------------------------------------------- misc

    public static String levelId(class_3218 level) {
        // This string is what BelveDorMod.level compares against, so saved ids must use the same
        // form.
        return level.method_27983().method_29177().toString();
    }

    /**
     * An empty flag set is passed on every teleport.
     */
    public static void teleport(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
        player.method_48105(level, x, y, z, Set.of(), yaw, pitch);
    }
}
