package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class LookVectors {
    static class_243 fromYawPitch(double yaw, double pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double cos = Math.cos(pitchRadians);
        return new class_243(-Math.sin(yawRadians) * cos, -Math.sin(pitchRadians), Math.cos(yawRadians) * cos);
    }
}
