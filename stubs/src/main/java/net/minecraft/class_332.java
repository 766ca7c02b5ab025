// Stand-in for the game's draw context: records what is drawn (class_332).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        drawn.add(text);
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add(texture.toString());
    }

    public void method_35719(class_327 renderer, class_5481 text, int centerX, int y, int color) {
        drawn.add(String.valueOf(text));
    }
}
