// Stand-in of the Paper API: an objective's criteria (only "dummy" is used).
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");

    private Criteria(String name) {
    }
}
