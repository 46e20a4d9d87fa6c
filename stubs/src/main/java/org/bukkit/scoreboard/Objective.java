// Stand-in of the Paper API: a scoreboard objective with its scores and display slot.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard board;
    private Component displayName;
    private final Map<String, Score> scores = new LinkedHashMap<>();

    /**
     * The name and criteria are dropped here, so unlike Paper this objective cannot report them.
     */
    Objective(Scoreboard board, String name, Criteria criteria, Component displayName) {
        this.board = board;
        this.displayName = displayName;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return board.slotOf(this);
    }

    public void setDisplaySlot(DisplaySlot slot) {
        board.show(this, slot);
    }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, e -> new Score(this, e));
    }

    Map<String, Score> scores() {
        return scores;
    }
}
