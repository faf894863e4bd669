// Stand-in for Fabric Loader's Knot class loading: a Java agent that applies the mixin configs named by each
// fabric.mod.json with the real Mixin library, to every class the JVM loads (mixin classes included).
package standin.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import standin.loader.Launch;

public final class MixinAgent implements ClassFileTransformer {

    private static final String[] SKIPPED = {"java/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
        "org/objectweb/asm/", "standin/agent/", "org/junit/", "junit/", "org/opentest4j/", "org/apiguardian/",
        "org/apache/maven/"};
    /** Returned for a class whose transformation failed: the JVM then refuses to load it (ClassFormatError). */
    private static final byte[] UNLOADABLE = {0};

    private static volatile boolean applied;
    private static volatile Throwable failure;

    private final MixinEnvironment environment;
    private final IMixinTransformer transformer;
    private final Method defineClass;
    /** Internal names of classes Mixin generated (or was asked for), so each is defined once. */
    private final Set<String> generated = ConcurrentHashMap.newKeySet();

    private MixinAgent(MixinEnvironment environment, IMixinTransformer transformer, Method defineClass) {
        this.environment = environment;
        this.transformer = transformer;
        this.defineClass = defineClass;
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        Launch.mixinConfigs().forEach(Mixins::addConfiguration);
        MixinEnvironment environment = MixinEnvironment.getDefaultEnvironment();
        environment.setSide(MixinEnvironment.Side.SERVER);
        AgentMixinService.phaseConsumer.accept(MixinEnvironment.Phase.INIT);
        AgentMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = AgentMixinService.transformerFactory.createTransformer();
        // Classes Mixin generates (copies of a mixin's anonymous classes) exist in no jar: they are defined here.
        instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class,
                int.class, int.class);
        defineClass.setAccessible(true);
        instrumentation.addTransformer(new MixinAgent(environment, transformer, defineClass));
        applied = true;
    }

    public static boolean applied() {
        return applied;
    }

    /** The first error met while transforming a class, or null. */
    public static Throwable failure() {
        return failure;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        if (loader == null || name == null || skipped(name)) {
            return null;
        }
        String binaryName = name.replace('/', '.');
        AgentMixinService.LOADED.add(binaryName);
        try {
            if (AgentMixinService.INVALID.contains(binaryName)) {
                throw new IllegalStateException(binaryName + " is a mixin and cannot be loaded directly");
            }
            byte[] result = transformer.transformClass(environment, binaryName, bytes);
            if (result == bytes) {
                return null;
            }
            defineGenerated(loader, result);
            return result;
        } catch (Throwable t) {
            System.err.println("[mixin agent] transforming " + binaryName + " failed; the class will not load");
            t.printStackTrace();
            if (failure == null) {
                failure = new IllegalStateException("Transforming " + binaryName + " failed", t);
            }
            return UNLOADABLE;
        }
    }

    /** Defines the classes that a transformed class names and that only Mixin can generate. */
    private void defineGenerated(ClassLoader loader, byte[] bytes) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int i = 1; i < reader.getItemCount(); i++) {
            int offset = reader.getItem(i);
            if (offset == 0 || reader.readByte(offset - 1) != 7) { // 7: CONSTANT_Class
                continue;
            }
            String name = reader.readUTF8(offset, buffer);
            if (name.startsWith("[") || loader.getResource(name + ".class") != null || !generated.add(name)) {
                continue;
            }
            byte[] generatedBytes = transformer.generateClass(environment, name.replace('/', '.'));
            if (generatedBytes != null) {
                defineGenerated(loader, generatedBytes);
                defineClass.invoke(loader, name.replace('/', '.'), generatedBytes, 0, generatedBytes.length);
            }
        }
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
