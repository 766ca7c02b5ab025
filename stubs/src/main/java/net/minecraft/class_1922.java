// Stand-in for the game's block view: walks the block positions on a segment (class_1922).
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface class_1922 {
    static <T, C> T method_17744(class_243 start, class_243 end, C context,
            BiFunction<C, class_2338, T> blockHit, Function<C, T> miss) {
        double length = start.method_1022(end);
        int steps = Math.max(1, (int) Math.ceil(length * 8.0));
        class_2338 last = null;
        for (int i = 0; i <= steps; i++) {
            class_2338 pos = class_2338.method_49638(start.method_35590(end, (double) i / steps));
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            T result = blockHit.apply(context, pos);
            if (result != null) {
                return result;
            }
        }
        return miss.apply(context);
    }
}
