// Stand-in for Minecraft's PlayerListS2CPacket (intermediary class_2703): adds or updates entries of
// a client's player list (tab list); nested: the Entry record (class_2705) and Action enum
// (class_5893).
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import standin.host.TextMarkup;

/**
 * Holds only the action set and entry list, printed as one line; unlike the game's packet it has
 * no wire codec.
 */
public class class_2703 implements class_2596<Object> {
    private final EnumSet<class_5893> actions;
    private final List<class_2705> field_12369;

    public class_2703(EnumSet<class_5893> actions, Collection<class_2705> entries) {
        this.actions = EnumSet.copyOf(actions);
        this.field_12369 = List.copyOf(entries);
    }

    @Override
    public String toString() {
        return "PlayerList[actions=" + actions.stream().map(a -> a.id).collect(Collectors.joining(",", "[", "]"))
                + ", entries=" + field_12369 + "]";
    }

    /** Stand-in for PlayerListS2CPacket.Action, with its wire name. */
    public enum class_5893 {
        field_29136("add_player"),
        field_40699("initialize_chat"),
        field_29137("update_game_mode"),
        field_40700("update_listed"),
        field_29138("update_latency"),
        field_29139("update_display_name"),
        field_52324("update_list_order"),
        field_54981("update_hat");

        final String id;

        class_5893(String id) {
            this.id = id;
        }
    }

    /** Stand-in for PlayerListS2CPacket.Entry: one player-list row, in the 7-, 8- and 9-argument shapes. */
    public record class_2705(UUID profileId, GameProfile profile, boolean listed, int latency, class_1934 gameMode,
                             class_2561 displayName, boolean showHat, int listOrder,
                             class_7822.class_7823 chatSession) {
        public class_2705(UUID profileId, GameProfile profile, boolean listed, int latency, class_1934 gameMode,
                          class_2561 displayName, class_7822.class_7823 chatSession) {
            this(profileId, profile, listed, latency, gameMode, displayName, true, 0, chatSession);
        }

        public class_2705(UUID profileId, GameProfile profile, boolean listed, int latency, class_1934 gameMode,
                          class_2561 displayName, int listOrder, class_7822.class_7823 chatSession) {
            this(profileId, profile, listed, latency, gameMode, displayName, true, listOrder, chatSession);
        }

        /**
         * Unlike a record's generated toString, this prints only the name, the listed flag, the
         * display name and the textures, leaving out latency, game mode, hat, list order and chat
         * session.
         */
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("{name=").append(profile.getName()).append(", listed=").append(listed);
            if (displayName != null) {
                b.append(", displayName=").append(TextMarkup.markup(displayName));
            }
            for (Property p : profile.getProperties().get("textures")) {
                b.append(", ").append(textures(p));
            }
            return b.append("}").toString();
        }

        /** "skin=<profileName> <url> [slim] [signed]" from the base64 JSON value; the raw value if it is not that. */
        private static String textures(Property p) {
            String signed = p.signature() != null ? " signed" : "";
            try {
                JsonObject json = JsonParser.parseString(
                        new String(Base64.getDecoder().decode(p.value()), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject skin = json.getAsJsonObject("textures").getAsJsonObject("SKIN");
                boolean slim = skin.has("metadata")
                        && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
                return "skin=" + json.get("profileName").getAsString() + " " + skin.get("url").getAsString()
                        + (slim ? " slim" : "") + signed;
            } catch (RuntimeException e) {
                // Covers bad base64, malformed JSON and missing or wrongly typed keys alike.
                return "textures=" + p.value() + signed;
            }
        }
    }
}
