// Stand-in of the Paper API: org.bukkit.GameMode.
package org.bukkit;

public enum GameMode {
    SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

    GameMode(int value) {
    }
}
