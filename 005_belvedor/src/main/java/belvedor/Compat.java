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
 * Small helpers that collect version-dependent game calls in one place,
 * so they can be patched in one place when updating the target version.
 */
public final class Compat {
   private Compat() {}

   // ===== Game profile and skins =====

   public static GameProfile createProfile(UUID id, String name, @Nullable String texture, @Nullable String signature) {
      GameProfile profile = new GameProfile(id, name);
      if (texture != null) {
         // Only a non-null texture adds the property; the signature may be null, which stores it
         // unsigned.
         profile.getProperties().put("textures", new Property("textures", texture, signature));
      }
      return profile;
   }

   @Nullable
   public static Property textures(class_3222 player) {
      Collection<Property> props = player.method_7334().getProperties().get("textures");
      // First "textures" property found, or null when the collection is empty; any further entries
      // are ignored.
      return props.isEmpty() ? null : props.iterator().next();
   }

   // ===== Player Info Packet (tablist) =====

   public static class_2703.class_2705 infoEntry(UUID id, GameProfile profile, boolean listed, @Nullable class_2561 tabName) {
      return new class_2703.class_2705(id, profile, listed, 0, class_1934.field_9215, tabName, true, 0, null);
   }

   /**
    * Builds a new mutable EnumSet on every call, so a caller may change the result without
    * affecting other callers.
    */
   public static EnumSet<class_2703.class_5893> infoActions() {
      var set = EnumSet.of(
            class_2703.class_5893.field_29136,
            class_2703.class_5893.field_29137,
            class_2703.class_5893.field_40700,
            class_2703.class_5893.field_29139
      );
      set.add(class_2703.class_5893.field_54981);
      return set;
   }

   // ===== Permissions and server commands =====

   public static boolean hasPermission(class_2168 source, int level) {
      return source.method_9259(level);
   }

   /** Source with permission level 4. */
   public static class_2168 withOp(class_2168 source) {
      return source.method_9206(4);
   }

   // ===== SNBT and Entities =====

   public static class_2487 parseSnbt(String snbt) throws CommandSyntaxException {
      return class_2522.method_10718(snbt);
   }

   @Nullable
   public static class_1297 loadEntity(class_2487 tag, class_3218 level) {
      // The e -> e callback hands back each created entity unchanged; the result is null when
      // nothing could be loaded.
      return class_1299.method_17842(tag, level, class_3730.field_52444, e -> e);
   }

   // ===== World and teleport =====

   public static String levelId(class_3218 level) {
      // This string is what BelveDorMod.level(String) compares with equals, so stored world ids
      // must match it exactly.
      return level.method_27983().method_29177().toString();
   }

   public static void teleport(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
      // Relativity is given as a set of relative coordinates; empty set = absolute.
      player.method_48105(level, x, y, z, Set.of(), yaw, pitch, true);
   }
}
