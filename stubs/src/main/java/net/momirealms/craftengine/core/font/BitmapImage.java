// Stand-in of CraftEngine's API: a bitmap image, a grid of glyphs.
package net.momirealms.craftengine.core.font;

import java.util.List;

public class BitmapImage {
    private final List<String> rows;

    public BitmapImage(List<String> rows) {
        this.rows = rows;
    }

    /** The glyph at ROW, COLUMN as MiniMessage text ("" outside the grid). */
    public String miniMessageAt(int row, int column) {
        if (row < 0 || row >= rows.size()) return "";
        int[] cps = rows.get(row).codePoints().toArray();
        return column < 0 || column >= cps.length ? "" : new String(cps, column, 1);
    }
}
