// Stand-in for the game's voxel shape (class_265): a few boxes in block-local coordinates.
package net.minecraft;

import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = boxes;
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    // Ray test of the segment start..end against the shape placed at pos; null when it misses.
    public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) {
        double best = Double.POSITIVE_INFINITY;
        for (class_238 local : boxes) {
            class_238 box = local.method_989(pos.x(), pos.y(), pos.z());
            double[] from = {start.field_1352, start.field_1351, start.field_1350};
            double[] delta = {end.field_1352 - start.field_1352, end.field_1351 - start.field_1351, end.field_1350 - start.field_1350};
            double[] min = {box.field_1323, box.field_1322, box.field_1321};
            double[] max = {box.field_1320, box.field_1325, box.field_1324};
            double enter = 0.0;
            double exit = 1.0;
            boolean miss = false;
            for (int axis = 0; axis < 3 && !miss; axis++) {
                if (Math.abs(delta[axis]) < 1.0E-12) {
                    miss = from[axis] < min[axis] || from[axis] > max[axis];
                } else {
                    double t1 = (min[axis] - from[axis]) / delta[axis];
                    double t2 = (max[axis] - from[axis]) / delta[axis];
                    enter = Math.max(enter, Math.min(t1, t2));
                    exit = Math.min(exit, Math.max(t1, t2));
                    miss = enter > exit;
                }
            }
            if (!miss && enter < best) {
                best = enter;
            }
        }
        if (best == Double.POSITIVE_INFINITY) {
            return null;
        }
        return new class_3965(class_239.class_240.field_1332, start.method_35590(end, best));
    }
}
