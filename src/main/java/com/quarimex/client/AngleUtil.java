package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
final class AngleUtil {
    static double yawDifference(class_243 lookVec, class_243 lookVec2, float angles) {
        return Math.abs(class_3532.method_15393((float)(VecUtil.traceBetween(lookVec, lookVec2).getOffsetX() - angles)));
    }
}
