// The stand-in for the NeoForge mod loader: finds mods by their META-INF/neoforge.mods.toml, constructs each
// @Mod class with its mod bus, ModContainer and Dist, registers its @EventBusSubscriber classes (in class-name
// order) on the game or mod bus, and loads the configs the mod registered. It finds the mod by metadata and
// annotations only.
package standin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.NeoForge;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final Map<String, ModContainer> CONTAINERS = new LinkedHashMap<>();
    private static final Set<String> SUBSCRIBED = new HashSet<>();
    private static Dist dist;

    private ModLoader() {
    }

    /**
     * Loads every mod on the classpath for the given side, once per JVM: a later call for the client side
     * adds the client-only subscribers, as a client also hosts an integrated server.
     */
    public static synchronized void load(Dist side) {
        // NeoForge loads mods once per launch, but here a server load may be followed by a client
        // load. That second load reruns the scan, and SUBSCRIBED lets it add only subscribers not
        // yet registered, such as client-only ones. After a client load, every further call
        // returns at once.
        if (dist == Dist.CLIENT || dist == side) {
            return;
        }
        dist = side;
        LoadingModList.get().addMod("minecraft");
        LoadingModList.get().addMod("neoforge");
        for (ModFile file : findModFiles()) {
            for (String modId : file.modIds) {
                LoadingModList.get().addMod(modId);
                ModContainer container = CONTAINERS.computeIfAbsent(modId,
                        id -> new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build()));
                for (ClassNode node : file.classes) {
                    subscribe(node, modId, container, side);
                }
                for (ClassNode node : file.classes) {
                    AnnotationNode mod = annotation(node, MOD_DESC);
                    if (mod != null && modId.equals(value(mod, "value")) && SUBSCRIBED.add("@Mod " + node.name)) {
                        construct(type(node), container, side);
                    }
                }
            }
        }
    }

    public static synchronized Dist dist() {
        return dist;
    }

    public static synchronized ModContainer container(String modId) {
        return CONTAINERS.get(modId);
    }

    /** Posts an event on every loaded mod's bus, as the loader does for lifecycle and registration events. */
    public static <T extends Event & IModBusEvent> T postModBus(T event) {
        List<ModContainer> containers;
        synchronized (ModLoader.class) {
            containers = new ArrayList<>(CONTAINERS.values());
        }
        containers.forEach(container -> container.getEventBus().post(event));
        return event;
    }

    /**
     * Loads each registered config of this type from {@code dir/<modid>-<type>.toml} (defaults where the file
     * or an entry is missing or out of range) and posts ModConfigEvent.Loading on the mod's bus.
     */
    public static void loadConfigs(ModConfig.Type type, Path dir) {
        List<ModContainer> containers;
        synchronized (ModLoader.class) {
            containers = new ArrayList<>(CONTAINERS.values());
        }
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == type) {
                    // Config files are only read here: a missing file passes null to the spec and
                    // nothing is written, whereas NeoForge creates the config file with its
                    // defaults.
                    config.getSpec().acceptConfig(readToml(dir == null ? null : dir.resolve(config.getFileName())));
                    container.getEventBus().post(new ModConfigEvent.Loading(config));
                }
            }
        }
    }

    private static CommentedConfig readToml(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new TomlParser().parse(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read config " + file, e);
        }
    }

    private static void subscribe(ClassNode node, String modId, ModContainer container, Dist side) {
        AnnotationNode subscriber = annotation(node, SUBSCRIBER_DESC);
        if (subscriber == null) {
            return;
        }
        Object owner = value(subscriber, "modid");
        if (owner != null && !"".equals(owner) && !modId.equals(owner)) {
            return;
        }
        Object dists = value(subscriber, "value");
        if (dists instanceof List<?> list && list.stream().noneMatch(d -> side.name().equals(((String[]) d)[1]))) {
            return;
        }
        if (!SUBSCRIBED.add(node.name)) {
            return;
        }
        Object bus = value(subscriber, "bus");
        boolean modBus = bus instanceof String[] pair && "MOD".equals(pair[1]);
        (modBus ? container.getEventBus() : NeoForge.EVENT_BUS).register(type(node));
    }

    private static void construct(Class<?> modClass, ModContainer container, Dist side) {
        try {
            // The first declared constructor is used, and only IEventBus, ModContainer and Dist
            // parameters are filled. Any other parameter type stops loading with an exception.
            Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
            Class<?>[] params = constructor.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                if (params[i] == IEventBus.class) {
                    args[i] = container.getEventBus();
                } else if (params[i] == ModContainer.class) {
                    args[i] = container;
                } else if (params[i] == Dist.class) {
                    args[i] = side;
                } else {
                    throw new IllegalStateException("Unsupported @Mod constructor parameter " + params[i]);
                }
            }
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modClass.getName(), e);
        }
    }

    private static Class<?> type(ClassNode node) {
        try {
            return Class.forName(Type.getObjectType(node.name).getClassName(), true, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AnnotationNode annotation(ClassNode node, String desc) {
        if (node.visibleAnnotations != null) {
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if (annotation.desc.equals(desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String name) {
        List<Object> values = annotation.values;
        for (int i = 0; values != null && i + 1 < values.size(); i += 2) {
            if (name.equals(values.get(i))) {
                return values.get(i + 1);
            }
        }
        return null;
    }

    private static List<ModFile> findModFiles() {
        List<ModFile> files = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                files.add(readModFile(url));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan mods", e);
        }
        return files;
    }

    /** The mod ids and the mixin configs named by every mods.toml on the classpath. */
    public static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                Config toml = parse(tomls.nextElement());
                List<Config> mixins = toml.get("mixins");
                if (mixins != null) {
                    mixins.forEach(mixin -> configs.add(mixin.get("config")));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan mods", e);
        }
        return configs;
    }

    private static Config parse(URL url) throws IOException {
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new TomlParser().parse(reader);
        }
    }

    private static ModFile readModFile(URL url) throws IOException {
        Config toml = parse(url);
        List<String> modIds = new ArrayList<>();
        List<Config> mods = toml.get("mods");
        if (mods != null) {
            mods.forEach(mod -> modIds.add(mod.get("modId")));
        }
        List<ClassNode> classes = new ArrayList<>();
        String external = url.toExternalForm();
        String root = external.substring(0, external.length() - MODS_TOML.length());
        try {
            if (root.startsWith("jar:")) {
                try (FileSystem fs = FileSystems.newFileSystem(URI.create(root.substring(0, root.length() - 2)), Map.of())) {
                    scan(fs.getPath("/"), classes);
                }
            } else {
                scan(Path.of(URI.create(root)), classes);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot read mod at " + root, e);
        }
        return new ModFile(modIds, classes);
    }

    private static void scan(Path root, List<ClassNode> classes) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class")).sorted()::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(path)).accept(node,
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (annotation(node, MOD_DESC) != null || annotation(node, SUBSCRIBER_DESC) != null) {
                    classes.add(node);
                }
            }
        }
    }

    private record ModFile(List<String> modIds, List<ClassNode> classes) {
    }
}
