package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * The predicted boxes of a target at one time, one per prediction mode, with
 * each mode's weight and a margin (blocks) that grows with the lead time.
 */
@Environment(EnvType.CLIENT)
record ShapeSampler(class_238[] boxes, double[] weights, double penumbra) {

    // Share of the total weight whose box, grown by the margin, holds the point.
    double coverage(class_243 point) {
        double total = 0.0;
        double inside = 0.0;
        for (int i = 0; i < boxes.length; i++) {
            total += weights[i];
            if (boxes[i].method_1014(penumbra).method_1006(point)) {
                inside += weights[i];
            }
        }
        return total <= 0.0 ? 0.0 : inside / total;
    }
}
