// Stand-in for Fabric Loader's mod discovery and entrypoint calls: reads every fabric.mod.json on the class path
// and calls the "main" entrypoints of those mods.
package standin.loader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;

import standin.agent.MixinAgent;

public final class Launch {

    private static Map<String, JsonObject> mods;
    private static boolean initialised;

    private Launch() {
    }

    /** Each fabric.mod.json on the class path by mod id (the first one of an id wins). */
    public static synchronized Map<String, JsonObject> mods() {
        if (mods == null) {
            Map<String, JsonObject> found = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = Launch.class.getClassLoader().getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                        found.putIfAbsent(mod.get("id").getAsString(), mod);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = Collections.unmodifiableMap(found);
        }
        return mods;
    }

    /** The mod ids, plus the ones the host itself provides. */
    public static Set<String> modIds() {
        Set<String> ids = new TreeSet<>(mods().keySet());
        ids.addAll(List.of("minecraft", "java", "fabricloader"));
        return ids;
    }

    /** The mixin config names listed by the mods. */
    public static List<String> mixinConfigs() {
        return strings("mixins", null);
    }

    /** Calls each mod's main entrypoints, once per JVM; later calls do nothing. */
    public static synchronized void initMods() {
        checkMixins();
        if (initialised) {
            return;
        }
        initialised = true;
        for (String name : strings("entrypoints", "main")) {
            ModInitializer entrypoint;
            try {
                entrypoint = (ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
            entrypoint.onInitialize();
        }
    }

    /** Throws unless the mixin agent ran and every class it transformed was transformed without error. */
    public static void checkMixins() {
        if (!MixinAgent.applied()) {
            throw new IllegalStateException("Mixins are not applied: start the JVM with -javaagent:<path of"
                    + " stubs/target/belvedor-stubs.jar>");
        }
        if (MixinAgent.failure() != null) {
            throw new IllegalStateException("Applying the mixins failed", MixinAgent.failure());
        }
    }

    private static List<String> strings(String key, String subKey) {
        List<String> values = new ArrayList<>();
        for (JsonObject mod : mods().values()) {
            JsonElement element = mod.get(key);
            if (element != null && subKey != null) {
                element = element.getAsJsonObject().get(subKey);
            }
            if (element != null) {
                element.getAsJsonArray().forEach(value -> values.add(value.getAsString()));
            }
        }
        return values;
    }
}
