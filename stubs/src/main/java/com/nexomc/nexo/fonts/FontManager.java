// Stand-in of Nexo's API: glyph lookup by id.
package com.nexomc.nexo.fonts;

import com.nexomc.nexo.glyphs.Glyph;

import java.util.Map;

public class FontManager {
    private final Map<String, Object> table;

    public FontManager(Map<String, Object> table) {
        this.table = table;
    }

    public Glyph glyphFromID(String id) {
        Object entry = table.get(id);
        if (entry == null) return null;
        if (entry instanceof Map<?, ?> m) {
            Object permission = m.get("permission");
            return new Glyph(id, String.valueOf(m.get("char")), permission == null ? "" : permission.toString());
        }
        return new Glyph(id, entry.toString(), "");
    }
}
