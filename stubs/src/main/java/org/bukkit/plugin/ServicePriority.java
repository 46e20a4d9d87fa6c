// Stand-in of the Paper API.
package org.bukkit.plugin;

public enum ServicePriority { High }
