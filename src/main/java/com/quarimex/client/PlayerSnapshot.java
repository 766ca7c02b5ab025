package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public record PlayerSnapshot(
        class_742 player,
        class_243 pos,
        class_243 velocity,
        int tickCount,
        int slot,
        double spread,
        double range,
        double minDistance,
        double maxDistance,
        boolean onGround,
        long startTime,
        long endTime
) {

    public class_243 interpolatePosition(long timestamp) {
        long elapsedNanos = timestamp - startTime;
        double time = Math.min(2.0, (double) elapsedNanos / 1e9 / 0.05);
        class_243 velocityVector = velocity.method_1021(time);
        return pos.method_1019(velocityVector);
    }

    public class_742 getPlayer() {
        return player;
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getSlot() {
        return slot;
    }

    public double getRange() {
        return range;
    }

    public double getMaxDistance() {
        return maxDistance;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
