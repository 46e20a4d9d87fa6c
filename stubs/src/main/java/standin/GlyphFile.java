// Part of the server stand-in: reads the glyph table a stand-in resource-pack plug-in (ItemsAdder, Nexo, CraftEngine) serves.
package standin;

import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GlyphFile {
    private GlyphFile() {
    }

    /** Top-level map of FILE in the plug-in's data folder ("id: value" pairs), empty when absent. */
    public static Map<String, Object> read(File dataFolder, String file) {
        Map<String, Object> out = new LinkedHashMap<>();
        File f = new File(dataFolder, file);
        if (!f.isFile()) return out;
        try (Reader r = new FileReader(f, java.nio.charset.StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(r);
            if (root instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
        return out;
    }
}
