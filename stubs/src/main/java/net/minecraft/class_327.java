// Stand-in for the game's text renderer: fixed-width glyphs (class_327).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int GLYPH_WIDTH = 6;

    public int method_1727(String text) {
        return text.length() * GLYPH_WIDTH;
    }

    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        String rest = text.getString();
        int perLine = Math.max(1, width / GLYPH_WIDTH);
        while (!rest.isEmpty()) {
            String line = rest.substring(0, Math.min(perLine, rest.length()));
            rest = rest.substring(line.length());
            lines.add(new class_5481() {
                @Override
                public String toString() {
                    return line;
                }
            });
        }
        return lines;
    }
}
