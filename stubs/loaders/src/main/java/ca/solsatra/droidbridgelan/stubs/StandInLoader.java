package ca.solsatra.droidbridgelan.stubs;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonParser;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Stand-in for the mod loaders (Fabric, NeoForge, Forge Retro) starting one mod, doing the
 * loader's part and no more: the mod jar and the jars beside it go on one class loader, which
 * becomes the context class loader; the mod's metadata is read as that loader reads it; and its
 * entry points are called. Usage: StandInLoader fabric|neoforge|forge MOD_JAR
 */
public final class StandInLoader {
    private StandInLoader() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: StandInLoader fabric|neoforge|forge MOD_JAR");
            System.exit(2);
        }
        File modJar = new File(args[1]).getAbsoluteFile();
        URLClassLoader mods = new URLClassLoader(jarsBeside(modJar), StandInLoader.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(mods);
        try (JarFile jar = new JarFile(modJar)) {
            if ("fabric".equals(args[0])) {
                // Fabric: every preLaunch entry point, then every main one.
                Config metadata = new JsonParser().parse(reader(jar, "fabric.mod.json"));
                for (String name : entrypoints(metadata, "preLaunch")) {
                    ((PreLaunchEntrypoint) construct(mods, name)).onPreLaunch();
                }
                for (String name : entrypoints(metadata, "main")) {
                    ((ModInitializer) construct(mods, name)).onInitialize();
                }
            } else if ("neoforge".equals(args[0])) {
                // NeoForge: the class whose @Mod names a mod id of neoforge.mods.toml.
                Config metadata = new TomlParser().parse(reader(jar, "META-INF/neoforge.mods.toml"));
                List<Class<?>> classes = classes(jar, mods);
                for (Config mod : metadata.<List<Config>>get("mods")) {
                    String modId = mod.get("modId");
                    for (Class<?> type : classes) {
                        net.neoforged.fml.common.Mod marker = type.getAnnotation(net.neoforged.fml.common.Mod.class);
                        if (marker != null && marker.value().equals(modId)) {
                            construct(mods, type.getName());
                        }
                    }
                }
            } else if ("forge".equals(args[0])) {
                // Forge Retro: every class that carries @Mod, the mod id being the annotation's.
                for (Class<?> type : classes(jar, mods)) {
                    if (type.isAnnotationPresent(net.minecraftforge.fml.common.Mod.class)) {
                        construct(mods, type.getName());
                    }
                }
            } else {
                System.err.println("unknown loader " + args[0]);
                System.exit(2);
            }
        }
    }

    private static URL[] jarsBeside(File modJar) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        urls.add(modJar.toURI().toURL());
        File[] beside = modJar.getParentFile().listFiles();
        if (beside != null) {
            for (File file : beside) {
                if (file.getName().endsWith(".jar") && !file.equals(modJar)) {
                    urls.add(file.toURI().toURL());
                }
            }
        }
        return urls.toArray(new URL[0]);
    }

    private static Reader reader(JarFile jar, String name) throws Exception {
        JarEntry entry = jar.getJarEntry(name);
        if (entry == null) {
            throw new IllegalStateException(jar.getName() + " has no " + name);
        }
        return new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8);
    }

    private static List<String> entrypoints(Config metadata, String stage) {
        List<String> names = metadata.get("entrypoints." + stage);
        return names == null ? Collections.<String>emptyList() : names;
    }

    /**
     * The jar's classes, loaded without running their static initializers; a class that cannot
     * link here is passed over, as a loader that reads class files would not see it as a mod.
     */
    private static List<Class<?>> classes(JarFile jar, ClassLoader mods) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                continue;
            }
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, mods));
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return classes;
    }

    private static Object construct(ClassLoader mods, String name) throws Exception {
        return Class.forName(name, true, mods).getDeclaredConstructor().newInstance();
    }
}
