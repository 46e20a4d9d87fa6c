// Stand-in of the Paper API: objects written to YAML as a map with "==": alias. The class also needs a
// static deserialize(Map<String, Object>) (or valueOf(Map), or a constructor taking the Map).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
