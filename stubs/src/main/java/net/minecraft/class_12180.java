// Stand-in for the game's debug shape drawer: records the shapes asked for (class_12180).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_12180 {
    public static final List<Object> SHAPES = new ArrayList<>();

    public static void method_75541(class_238 box, class_12179 style) {
        SHAPES.add(box);
    }

    public static void method_75544(class_243 point, int color, float size) {
        SHAPES.add(point);
    }

    public static void method_75547(class_243 a, class_243 b, class_243 c, class_243 d, class_12179 style) {
        SHAPES.add(List.of(a, b, c, d));
    }
}
