// Stand-in of the Paper API: a scoreboard team (prefix, suffix, entries).
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;
import net.kyori.adventure.text.Component;

public class Team {
    private final Scoreboard board;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    Team(Scoreboard board, String name) {
        this.board = board;
    }

    public Component prefix() {
        return prefix;
    }

    public void prefix(Component prefix) {
        this.prefix = prefix == null ? Component.empty() : prefix;
    }

    public Component suffix() {
        return suffix;
    }

    /** An entry belongs to one team of a board at a time. */
    public void addEntry(String entry) {
        for (Team other : board.getTeams()) if (other != this) other.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }
}
