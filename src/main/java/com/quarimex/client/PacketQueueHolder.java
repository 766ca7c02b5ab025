package com.quarimex.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2596;

// The packets PacketClock recorded and no handler has taken yet, oldest first.
@Environment(EnvType.CLIENT)
final class PacketQueueHolder {
    static final Queue<DelayedPacket> pending = new ConcurrentLinkedQueue<>();
    static final AtomicInteger pendingCount = new AtomicInteger();

    private PacketQueueHolder() {
    }

    // The packet's arrival time (System.nanoTime()).
    static long packetKey(long key, class_2596<?> packet) {
        return PacketClock.stamp(key, packet);
    }
}
