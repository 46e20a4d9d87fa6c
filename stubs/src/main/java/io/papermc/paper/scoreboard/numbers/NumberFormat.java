// Stand-in of the Paper API: how a score's number is shown (only "blank", which hides it).
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    static NumberFormat blank() {
        return Blank.INSTANCE;
    }

    enum Blank implements NumberFormat { INSTANCE }
}
