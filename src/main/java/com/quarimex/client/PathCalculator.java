package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The lead, in ticks, for a prediction of the actor at the given distance.
@Environment(EnvType.CLIENT)
final class PathCalculator {
    private PathCalculator() {
    }

    static double calculateCost(long key, Actor actor, double distance, AimConfig config) {
        return DynamicLinker14.computeClampedScale(key ^ 0x1b873593L, actor, distance, config);
    }
}
