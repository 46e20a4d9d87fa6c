// Stand-in of the Paper API: a disabled plug-in tried to register a listener or task.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
