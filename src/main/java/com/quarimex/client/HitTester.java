package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Tests whether a packet arrived soon after the player's last attack, and notes the ones taken.
@Environment(EnvType.CLIENT)
final class HitTester {
    private static long lastEvent;

    private HitTester() {
    }

    // Whether the packet (arrival time, ns) came at most windowMs after the last attack, and none was taken for it yet.
    static boolean isWithin(long arrival, double windowMs, long key) {
        long attack = SampleTimer.lastAttack();
        if (attack == 0L || arrival < attack || lastEvent >= attack) {
            return false;
        }
        return (arrival - attack) / 1_000_000.0 <= windowMs;
    }

    // Notes a packet taken as the answer to an attack; one attack is answered once.
    static void logEvent(long arrival, long key) {
        lastEvent = arrival;
    }
}
