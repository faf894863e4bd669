/*
 * Plain data holder that Gson fills from the NPC file and writes back on save; any field the JSON
 * omits keeps the initial value given here, and the three maps start as empty insertion-ordered
 * maps.
 */
package belvedor.npc;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belvedor.action.NpcAction;
import belvedor.skin.SkinData;

/** The persisted shape of an NPC; everything else has a sane default. */
public class NpcData {
    public String id;
    public String name;
    public String creator;
    public String world = "minecraft:overworld";
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public String type = "minecraft:player";
    public String displayName;
    public SkinData skin;
    public boolean mirrorSkin = false;
    public boolean glowing = false;
    public String glowingColor = "white";
    public boolean turnToPlayer = false;
    public int turnToPlayerDistance = -1;
    public boolean showInTab = false;
    public boolean collidable = true;
    public float scale = 1.0f;
    public int visibilityDistance = -1;
    public float interactionCooldown = 0;
    public Map<String, JsonElement> equipment = new LinkedHashMap<>();   // slot -> item json
    public Map<String, List<NpcAction>> actions = new LinkedHashMap<>(); // trigger -> list
    public Map<String, String> attributes = new LinkedHashMap<>();
    public String nbt;

    /**
     * Returns the live list for a trigger, creating and storing an empty one when absent, so
     * callers can append to it directly; even a lookup that adds nothing leaves the key in the
     * map, and save then writes it out.
     */
    public List<NpcAction> actions(String trigger) {
        return actions.computeIfAbsent(trigger, k -> new ArrayList<>());
    }
}
