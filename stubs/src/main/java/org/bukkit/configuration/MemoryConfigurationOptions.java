// Stand-in of the Paper API.
package org.bukkit.configuration;

/**
 * Lacks Bukkit's pathSeparator(char) override, so the separator stays '.'.
 */
public class MemoryConfigurationOptions extends ConfigurationOptions {
    protected MemoryConfigurationOptions(MemoryConfiguration configuration) {
        super(configuration);
    }

    @Override
    public MemoryConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
