package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public record TimedPosition(long timestamp, double x, double y, double z, boolean onGround, float speed, int ticks) {
    public class_243 toVec3() {
        return new class_243(x, y, z);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getY() {
        return y;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public float getSpeed() {
        return speed;
    }
}
