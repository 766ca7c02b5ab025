package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public interface MovementSolver {
    class_243 clipVelocity(class_238 ground, class_243 motion, boolean sneaking, long tick, double stepHeight);

    double interpolate(double previous, double current, double partialTicks);

   double smoothStep(double progress,long tickDelta,double maxOverlap,double heightScale);

    double clampRange(long tickDelta,double value,double min,double max);

    boolean isBoxClear(class_238 box);
}
