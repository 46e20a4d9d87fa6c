// Stand-in of the Paper API: a root section with defaults and options.
package org.bukkit.configuration;


public interface Configuration extends ConfigurationSection {
    @Override
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
