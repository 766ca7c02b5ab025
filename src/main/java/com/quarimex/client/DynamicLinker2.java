package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Smooths the server's tick length from the world time it sends and when that arrived.
@Environment(EnvType.CLIENT)
final class DynamicLinker2 {
    private static final double SMOOTHING = 0.2;
    // Gaps longer than this (ns) say nothing about the tick rate.
    private static final long MAX_GAP = 5_000_000_000L;

    private static long lastWorldTime = Long.MIN_VALUE;
    private static long lastStamp;

    private DynamicLinker2() {
    }

    static void updateSmoothedRate(long worldTime, long stamp, long key) {
        long ticks = worldTime - lastWorldTime;
        long elapsed = stamp - lastStamp;
        boolean usable = lastWorldTime != Long.MIN_VALUE && ticks > 0 && elapsed > 0 && elapsed < MAX_GAP;
        lastWorldTime = worldTime;
        lastStamp = stamp;
        if (!usable) {
            return;
        }
        double measured = elapsed / 1_000_000.0 / ticks;
        TickTiming.msPerTick += (measured - TickTiming.msPerTick) * SMOOTHING;
    }
}
