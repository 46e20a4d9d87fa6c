// Stand-in of the Paper API: org.bukkit.WeatherType.
package org.bukkit;

public enum WeatherType {
    DOWNFALL, CLEAR
}
