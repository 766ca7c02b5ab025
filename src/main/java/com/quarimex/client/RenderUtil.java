package com.quarimex.client;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2596;
import net.minecraft.class_2707;
import net.minecraft.class_2708;
import net.minecraft.class_2709;

// Server turns of the player's view: a position packet that only nudges the rotation (all of
// TRACKED_TYPES relative), or a look-at packet, arriving just after an attack.
@Environment(EnvType.CLIENT)
public final class RenderUtil {
    // The relative flags of a position packet that moves nothing and only turns the view.
    static final Set<class_2709> TRACKED_TYPES = Set.of(class_2709.values());

    // How many server turns were taken out.
    static int counter;

    private RenderUtil() {
    }

    // The position packet, with its rotation cleared when KeyMixer takes it for a turn after an attack.
    public static class_2708 applyKey(int keyHigh, byte keyMid, int keyLow, class_2708 packet) {
        return KeyMixer.mix(packet, (long) keyHigh << 32 | (keyMid & 0xFFL) << 24 | keyLow & 0xFFFFFFL);
    }

    // Whether to drop a look-at packet: one that turns the view just after an attack.
    public static boolean testKey(class_2707 packet, long key) {
        long arrival = PacketQueueHolder.packetKey(key, (class_2596<?>) packet);
        if (!HitTester.isWithin(arrival, computeWeight((int) (key >>> 32), (short) (key >>> 16), (int) (key & 0xFFFFL)), key)
                || !EntityQuery.get(key).enabled) {
            return false;
        }
        HitTester.logEvent(arrival, key);
        counter++;
        return true;
    }

    // Whether the position packet only turns the view.
    static boolean testHolder(long key, class_2708 packet) {
        return HolderTester.isClearPath(key, packet);
    }

    // How long after an attack (ms) a server turn counts as its answer: twice the measured
    // answer time plus a tick.
    static double computeWeight(int keyHigh, short keyMid, int keyLow) {
        long key = (long) keyHigh << 32 | (keyMid & 0xFFFFL) << 16 | keyLow & 0xFFFFL;
        return 2.0 * SampleTimer.computeDelay(key) + TickTiming.DEFAULT_TICK_MS;
    }
}
