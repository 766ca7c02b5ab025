package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2596;

// Notes when each packet arrived and gives that time (System.nanoTime()) to the packet's handler.
@Environment(EnvType.CLIENT)
public final class PacketClock {
    // Arrivals kept when no handler takes them; the oldest are dropped past this.
    private static final int MAX_PENDING = 1024;

    private PacketClock() {
    }

    public static void record(short keyHigh, class_2596<?> packet, int keyMid, char keyLow) {
        PacketQueueHolder.pending.add(new DelayedPacket(packet, System.nanoTime()));
        if (PacketQueueHolder.pendingCount.incrementAndGet() > MAX_PENDING
                && PacketQueueHolder.pending.poll() != null) {
            PacketQueueHolder.pendingCount.decrementAndGet();
        }
    }

    // The packet's arrival time, or now when it was not recorded.
    public static long stamp(long key, class_2596<?> packet) {
        return ReflectionLinker4.drainQueue(packet, key);
    }
}
