// Part of the server stand-in: where everything players and the console see is printed, one line each.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();

    private Out() {
    }

    /** Prints one line (e.g. "[Steve] text") and keeps it for tests. */
    public static synchronized void line(String text) {
        LINES.add(text);
        System.out.println(text);
    }

    /** The lines printed so far, a copy. */
    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }
}
