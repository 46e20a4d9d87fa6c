// Stand-in of the Paper API.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private char pathSeparator = '.';
    private boolean copyDefaults = false;

    protected ConfigurationOptions(Configuration configuration) {
    }

    public char pathSeparator() {
        return pathSeparator;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, defaults count as set values (getKeys, isSet) and are written on save. */
    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
