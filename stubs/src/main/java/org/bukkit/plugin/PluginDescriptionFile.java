// Stand-in of the Paper API: plugin.yml, parsed with snakeyaml.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {
    private String name;
    private String main;
    private String version;
    private String description;
    private String website;
    private String prefix;
    private String apiVersion;
    private boolean foliaSupported;
    private List<String> authors = new ArrayList<>();
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private List<String> loadBefore = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        name = str(map.get("name"));
        main = str(map.get("main"));
        version = str(map.get("version"));
        if (name == null) throw new InvalidDescriptionException("name is not defined");
        // Bukkit also rejects a main class in the org.bukkit package, which this stub accepts.
        if (main == null) throw new InvalidDescriptionException("main is not defined");
        if (version == null) throw new InvalidDescriptionException("version is not defined");
        // Only spaces are replaced, whereas Bukkit also rejects names with characters other than
        // letters, digits, space, underscore, dot and dash.
        name = name.replace(' ', '_');
        description = str(map.get("description"));
        website = str(map.get("website"));
        prefix = str(map.get("prefix"));
        apiVersion = str(map.get("api-version"));
        foliaSupported = Boolean.TRUE.equals(map.get("folia-supported"));
        if (map.get("author") != null) authors.add(str(map.get("author")));
        authors.addAll(list(map.get("authors")));
        // A single value becomes a one-item list and spaces are kept, whereas Bukkit requires a
        // list and turns spaces into underscores.
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        loadBefore = list(map.get("loadbefore"));
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof Collection<?> c) c.forEach(e -> out.add(String.valueOf(e)));
        else if (o != null) out.add(o.toString());
        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
