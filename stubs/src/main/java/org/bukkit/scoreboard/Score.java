// Stand-in of the Paper API: one entry's score in an objective.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public class Score {
    private final String entry;
    private Integer score;
    private NumberFormat numberFormat;

    /**
     * Keeps no objective, unlike Paper's Score, which returns it from getObjective.
     */
    Score(Objective objective, String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public int getScore() {
        return score == null ? 0 : score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isScoreSet() {
        return score != null;
    }

    public void numberFormat(NumberFormat format) {
        numberFormat = format;
    }
}
