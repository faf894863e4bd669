package belvedor.skin;

/**
 * A skin as stored with an NPC in npcs.json: the signed textures property value plus where it came
 * from (a player name or an image URL) and whether it uses the slim arm model.
 */
public class SkinData {
    /** The player name or URL the skin was fetched from, shown by /npc info. */
    public String identifier;
    /** Base64 textures property value. */
    public String value;
    /** Signature of the value by the service that made it; may be null. */
    public String signature;
    public boolean slim;

    /** Used by Gson. */
    public SkinData() {
    }

    public SkinData(String identifier, String value, String signature) {
        this.identifier = identifier;
        this.value = value;
        this.signature = signature;
    }
}
