// Stand-in for Minecraft's Item (intermediary class_1792): the common items (armour, tools, blocks, heads ...) by id,
// with their stack limit.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers only the listed items, so other ids such as "minecraft:oak_door" give null from byId,
 * unlike the game's full item registry.
 */
public final class class_1792 {
    static final Map<class_2960, class_1792> BY_ID = new LinkedHashMap<>();

    static {
        String items = "air diamond_helmet diamond_chestplate diamond_leggings diamond_boots iron_helmet iron_chestplate "
                + "iron_leggings iron_boots golden_helmet golden_chestplate golden_leggings golden_boots leather_helmet "
                + "leather_chestplate leather_leggings leather_boots chainmail_helmet chainmail_chestplate chainmail_leggings "
                + "chainmail_boots netherite_helmet netherite_chestplate netherite_leggings netherite_boots turtle_helmet "
                + "wooden_sword stone_sword iron_sword golden_sword diamond_sword netherite_sword iron_pickaxe "
                + "diamond_pickaxe netherite_pickaxe iron_axe diamond_axe iron_shovel diamond_hoe bow crossbow trident "
                + "shield fishing_rod stone dirt grass_block oak_log oak_planks cobblestone glass apple bread cake stick "
                + "torch lantern book compass clock map player_head zombie_head skeleton_skull creeper_head dragon_head "
                + "carved_pumpkin elytra totem_of_undying emerald diamond gold_ingot iron_ingot";
        for (String path : items.split(" ")) {
            class_1792 item = new class_1792(class_2960.of(path));
            BY_ID.put(item.id, item);
        }
    }

    private final class_2960 id;
    private final int maxCount;

    private class_1792(class_2960 id) {
        this.id = id;
        boolean single = id.getPath().matches(".*(helmet|chestplate|leggings|boots|sword|pickaxe|axe|shovel|hoe|bow|trident"
                + "|shield|fishing_rod|elytra|totem_of_undying|cake)");
        this.maxCount = single ? 1 : 64;
    }

    /** The item with this id, or null. */
    static class_1792 byId(class_2960 id) {
        return BY_ID.get(id);
    }

    public class_2960 id() {
        return id;
    }

    public int maxCount() {
        return maxCount;
    }

    /** The English display name derived from the id, e.g. "Diamond Helmet", "Totem of Undying". */
    public String displayName() {
        // Built from the id, not the game's language files: turtle_helmet gives "Turtle Helmet",
        // not the game's "Turtle Shell".
        StringBuilder sb = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            boolean small = sb.length() > 0 && (word.equals("of") || word.equals("and") || word.equals("on"));
            sb.append(sb.length() > 0 ? " " : "").append(small ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
