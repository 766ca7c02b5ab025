package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2596;

@Environment(EnvType.CLIENT)
record DelayedPacket(class_2596<?> packet, long delay) {
    public class_2596<?> getPacket() {
        return packet;
    }

    public long getDelay() {
        return delay;
    }
}
