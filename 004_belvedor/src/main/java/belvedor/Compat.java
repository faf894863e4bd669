/*
 * Gathers the game-specific calls the mod makes behind named static helpers, which hold no state.
 * These cover building profiles with an optional textures property and reading one back from a
 * player. They also build player-info entries and their action set, and handle permission checks,
 * SNBT parsing, entity loading, level ids and teleporting. Call sites elsewhere depend only on
 * these signatures.
 */
package belvedor;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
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

/** Version-specific mappings (1.21.10), kept in one place. */
public final class Compat {
	private Compat() {}

	/**
	 * The signature is passed through as given and may be null. With no texture, the profile gets
	 * an empty property map.
	 */
	public static GameProfile createProfile(UUID id, String name, @Nullable String texture, @Nullable String signature) {
		ImmutableMultimap.Builder<String, Property> props = ImmutableMultimap.builder();
		if (texture != null) props.put("textures", new Property("textures", texture, signature));
		return new GameProfile(id, name, new PropertyMap(props.build()));
	}

	@Nullable
	public static Property textures(class_3222 player) {
		Collection<Property> props = player.method_7334().properties().get("textures");
		return props.isEmpty() ? null : props.iterator().next();
	}

	public static class_2703.class_2705 infoEntry(UUID id, GameProfile profile, boolean listed,
			@Nullable class_2561 tabName) {
		// Only the id, profile, listed flag and tab name vary per call. Every other constructor
		// argument is the same for each entry.
		return new class_2703.class_2705(id, profile, listed, 0, class_1934.field_9215, tabName, true, 0, null);
	}

	public static EnumSet<class_2703.class_5893> infoActions() {
		EnumSet<class_2703.class_5893> set = EnumSet.of(
				class_2703.class_5893.field_29136, class_2703.class_5893.field_29137,
				class_2703.class_5893.field_40700, class_2703.class_5893.field_29139);
		// This fifth action is added after EnumSet.of, so the returned set always holds five
		// actions.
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
		// The identity function as the last argument hands back the loaded entity unchanged. The
		// result can be null, as the annotation states.
		return class_1299.method_71371(tag, level, class_3730.field_52444, e -> e);
	}

	public static String levelId(class_3218 level) {
		return level.method_27983().method_29177().toString();
	}

	public static void teleport(class_3222 player, class_3218 level,
			double x, double y, double z, float yaw, float pitch) {
		player.method_48105(level, x, y, z, Set.of(), yaw, pitch, true);
	}
}
