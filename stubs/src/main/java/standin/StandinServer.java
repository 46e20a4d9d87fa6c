// Part of the server stand-in: boots a server (stand-in plug-ins, then the plug-ins found), runs console lines, stops it.
package standin;

import com.nexomc.nexo.NexoPlugin;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StandinServer {
    /** The stand-in plug-ins, by name, with their classes. */
    private static final String[][] HOOKS = {
            {"PlaceholderAPI", PlaceholderAPIPlugin.class.getName()},
            {"Vault", HookPlugin.class.getName()},
            {"LuckPerms", LuckPermsPlugin.class.getName()},
            {"ItemsAdder", ItemsAdderPlugin.class.getName()},
            {"Nexo", NexoPlugin.class.getName()},
            {"CraftEngine", CraftEnginePlugin.class.getName()},
            {"AxoGraves", AxoGravesPlugin.class.getName()},
            {"floodgate", HookPlugin.class.getName()},
    };

    private static StandinServer current;

    private final Server server;
    private final File dir;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Console console;

    private StandinServer(Server server, File dir) {
        this.server = server;
        this.dir = dir;
        this.console = new Console(this);
    }

    public Server server() {
        return server;
    }

    public File dir() {
        return dir;
    }

    /**
     * Starts a fresh server in DIR (stops a running one first). The stand-in plug-ins are enabled unless named in
     * WITHOUT (any case); then each of PLUGINS (jar or classes directory holding plugin.yml) is loaded, or, when none
     * is given, every one found in DIR/plugins. In-process, folia only names the server "Folia": Folia is chosen by
     * whether the folia jar is on the class path.
     */
    public static StandinServer start(File dir, boolean folia, Set<String> without, File... plugins) {
        return start(dir, folia, null, without, plugins);
    }

    /** As above; FOLIA_JAR (when not null) is added to each plug-in's class loader, so Folia's class is found. */
    public static synchronized StandinServer start(File dir, boolean folia, File foliaJar, Set<String> without, File... plugins) {
        if (current != null) current.stop();
        Set<String> skip = without.stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        File pluginsDir = new File(dir, "plugins");
        pluginsDir.mkdirs();
        Server server = new Server(folia ? "Folia" : "Paper");
        Bukkit.setServer(server);
        server.keepPlayersIn(new File(dir, "players.txt"));
        StandinServer s = new StandinServer(server, dir);
        current = s;
        FloodgateApi.BEDROCK.clear();
        s.writeBStatsConfig(pluginsDir);
        for (String[] hook : HOOKS) {
            if (skip.contains(hook[0].toLowerCase(Locale.ROOT))) continue;
            s.add(new PluginDescriptionFile(hook[0], "1.0.0-standin", hook[1]), null, StandinServer.class.getClassLoader());
        }
        File[] found = plugins.length > 0 ? plugins : pluginsDir.listFiles(f -> f.getName().endsWith(".jar")
                || new File(f, "plugin.yml").isFile());
        Map<File, PluginDescriptionFile> todo = new LinkedHashMap<>();
        if (found != null) {
            Arrays.sort(found);
            for (File file : found) {
                PluginDescriptionFile description = s.describe(file);
                if (description != null) todo.put(file, description);
            }
        }
        // Each after the plug-ins here that it names in depend/softdepend (in a cycle, the first one left).
        while (!todo.isEmpty()) {
            Set<String> waiting = todo.values().stream().map(PluginDescriptionFile::getName).collect(Collectors.toSet());
            var next = todo.entrySet().stream().filter(e -> Stream.concat(e.getValue().getDepend().stream(),
                    e.getValue().getSoftDepend().stream()).noneMatch(waiting::contains)).findFirst().orElse(todo.entrySet().iterator().next());
            todo.remove(next.getKey());
            s.load(next.getKey(), next.getValue(), foliaJar);
        }
        for (Plugin p : s.plugins) p.onLoad();
        for (Plugin p : s.plugins) server.getPluginManager().enablePlugin(p);
        for (Plugin p : s.plugins) {
            if (p.isEnabled() && p instanceof ItemsAdderPlugin ia) ia.loaded();
            if (p.isEnabled() && p instanceof NexoPlugin nexo) nexo.loaded();
        }
        Out.line("[console] Done: " + s.plugins.stream().filter(Plugin::isEnabled).map(Plugin::getName).collect(Collectors.joining(", ")));
        return s;
    }

    /** Runs one console line; returns the lines printed meanwhile. */
    public List<String> run(String line) {
        int from = Out.lines().size();
        console.run(line);
        console.flushSidebars();
        List<String> all = Out.lines();
        return from <= all.size() ? new ArrayList<>(all.subList(from, all.size())) : all;
    }

    /** Disables the plug-ins (last loaded first), then the players leave, as a server stopping does. */
    public synchronized void stop() {
        if (current != this) return;
        server.getPluginManager().disablePlugins();
        for (var player : new ArrayList<>(server.getOnlinePlayers())) console.quit(player);
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
        current = null;
    }

    private void writeBStatsConfig(File pluginsDir) {
        File file = new File(pluginsDir, "bStats/config.yml");
        try {
            String old = file.isFile() ? Files.readString(file.toPath()) : "";
            if (old.lines().anyMatch(l -> l.trim().equals("enabled: false"))) return;
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "enabled: false\nserverUuid: " + UUID.randomUUID()
                    + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /** The plugin.yml of a plug-in jar or classes directory; null (and said) when it cannot be read. */
    private PluginDescriptionFile describe(File file) {
        try {
            if (file.isDirectory()) {
                try (InputStream in = new FileInputStream(new File(file, "plugin.yml"))) {
                    return new PluginDescriptionFile(in);
                }
            }
            try (JarFile jar = new JarFile(file)) {
                var entry = jar.getEntry("plugin.yml");
                if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
                try (InputStream in = jar.getInputStream(entry)) {
                    return new PluginDescriptionFile(in);
                }
            }
        } catch (IOException | InvalidDescriptionException | RuntimeException e) {
            Out.line("[console] Could not load " + file + ": " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a plug-in into its own class loader, which also finds the classes of the plug-ins loaded before it that
     * it names in depend/softdepend.
     */
    private void load(File file, PluginDescriptionFile description, File foliaJar) {
        try {
            List<URL> urls = new ArrayList<>();
            urls.add(file.toURI().toURL());
            if (foliaJar != null) urls.add(foliaJar.toURI().toURL());
            List<ClassLoader> deps = Stream.concat(description.getDepend().stream(), description.getSoftDepend().stream())
                    .map(server.getPluginManager()::getPlugin).filter(Objects::nonNull).map(p -> p.getClass().getClassLoader()).toList();
            URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), StandinServer.class.getClassLoader()) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    try {
                        return super.findClass(name);
                    } catch (ClassNotFoundException e) {
                        for (ClassLoader dep : deps) {
                            try {
                                return dep.loadClass(name);
                            } catch (ClassNotFoundException ignored) {
                                // the next one
                            }
                        }
                        throw e;
                    }
                }
            };
            loaders.add(loader);
            add(description, file, loader);
        } catch (IOException | RuntimeException | LinkageError e) {
            Out.line("[console] Could not load " + file + ": " + e);
            e.printStackTrace();
        }
    }

    private void add(PluginDescriptionFile description, File file, ClassLoader loader) {
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(dir, "plugins/" + description.getName()), file, loader);
            server.getPluginManager().addPlugin(plugin);
            plugins.add(plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + description.getMain(), e);
        }
    }
}
