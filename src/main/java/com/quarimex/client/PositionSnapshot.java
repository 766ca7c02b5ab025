package com.quarimex.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
record PositionSnapshot(long time, Map<ActionType, class_243> positions) {
    public long getTime() {
        return time;
    }
}
