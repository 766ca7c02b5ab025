package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record TimedTarget(Slot owner, long ticks) {
    public long getTicks() {
        return ticks;
    }
}
