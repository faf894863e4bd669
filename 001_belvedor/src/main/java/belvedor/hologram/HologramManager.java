/*
 * Keeps holograms in a map keyed by lowercased name and stores their HologramData as one JSON
 * list, read and written with Gson. load despawns and discards what it held, then rebuilds the map
 * from the file through add. save writes the map's current values back in map order, first to a
 * temporary file and then by moving it over the real one. remove and load call Hologram.destroy so
 * that clients lose the entities before the entries are dropped.
 */
package belvedor.hologram;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import belvedor.BelveDorMod;

/** Owns the hologram store. */
public class HologramManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;
    /**
     * LinkedHashMap keeps load and add order, which save writes back; add with a name already
     * present replaces the map entry.
     */
    private final Map<String, Hologram> byName = new LinkedHashMap<>();

    public HologramManager(Path file) {
        this.file = file;
    }

    public Collection<Hologram> all() {
        // A live view of the map's values, not a copy.
        return byName.values();
    }

    public Hologram get(String name) {
        return byName.get(name.toLowerCase());
    }

    public Hologram add(HologramData data) {
        Hologram hologram = new Hologram(data);
        byName.put(data.name.toLowerCase(), hologram);
        return hologram;
    }

    public void remove(Hologram hologram) {
        // Despawns while the hologram still knows its viewers, then drops it by its current name.
        hologram.destroy();
        byName.remove(hologram.data().name.toLowerCase());
    }

    /** Re-key an existing hologram. Assumes the new name is free. */
    public void rename(Hologram hologram, String newName) {
        // The key comes from the name, so the old key has to be removed before the name changes.
        byName.remove(hologram.data().name.toLowerCase());
        hologram.data().name = newName;
        byName.put(newName.toLowerCase(), hologram);
    }

    public void load() {
        // Clients lose the entities of the old holograms before the map is cleared.
        for (Hologram hologram : new ArrayList<>(byName.values())) {
            hologram.destroy();
        }
        byName.clear();

        if (!Files.exists(file)) {
            return;
        }
        try {
            List<HologramData> list = GSON.fromJson(
                    Files.readString(file), new TypeToken<List<HologramData>>() {}.getType());
            // Gson gives null for an empty file, which leaves the store empty.
            if (list != null) {
                for (HologramData data : list) {
                    // Fills in fields that are missing from the JSON: a random id, and an empty
                    // lines list so that text joining works.
                    if (data.id == null) {
                        data.id = UUID.randomUUID().toString();
                    }
                    if (data.lines == null) {
                        data.lines = new ArrayList<>();
                    }
                    // A missing name makes toLowerCase in add throw, which falls into the catch
                    // below and stops the load there.
                    add(data);
                }
            }
            BelveDorMod.LOGGER.info("Loaded {} holograms", byName.size());
        } catch (Exception e) {
            // The file is copied aside, as the next save writes only what was loaded before the
            // error.
            BelveDorMod.LOGGER.error("Could not load {}", file, e);
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception copyError) {
                BelveDorMod.LOGGER.error("Could not copy {}", file, copyError);
            }
        }
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            List<HologramData> list = byName.values().stream().map(Hologram::data).toList();
            // The file is written beside the target and then moved with ATOMIC_MOVE, so the target
            // holds either the old content or the new. A file system that can't do this throws,
            // the error is logged and the target is left as it was.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(list));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Failures are only logged and the caller is not told.
            BelveDorMod.LOGGER.error("Could not save {}", file, e);
        }
    }
}
