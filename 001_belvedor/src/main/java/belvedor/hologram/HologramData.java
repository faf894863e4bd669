package belvedor.hologram;

import java.util.ArrayList;
import java.util.List;

/** Persisted hologram data. */
public class HologramData {
    public String id;
    public String name;
    /**
     * Used as given. The {world} placeholder shows it without "minecraft:".
     */
    public String world = "minecraft:overworld";
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;

    /** Lines joined with {@code <newline>} when displayed. */
    public List<String> lines = new ArrayList<>();

    /**
     * Should be one of Hologram.BILLBOARDS. Anything else is sent as center.
     */
    public String billboard = "center";
    public float scale = 1.0f;
    /** "default", "transparent"/"none", a color name, #RRGGBB or #AARRGGBB. */
    public String background = "default";
    public boolean textShadow = false;
    public boolean seeThrough = false;
    public String alignment = "center";
    /**
     * 200 is not sent to clients. Only other widths are.
     */
    public int lineWidth = 200;

    /** -1 = config default. */
    public int visibilityDistance = -1;

    /** Seconds between refreshes for {@code {placeholder}} text; 0 = static. */
    public int updateInterval = 0;
}
