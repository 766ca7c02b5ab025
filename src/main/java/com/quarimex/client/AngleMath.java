package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class AngleMath {
    static double angleBetween(class_243 left, class_243 right) {
        double lengthSquared = Math.max(1.0E-9, left.method_1033() * right.method_1033());
        double dot = left.method_1026(right) / lengthSquared;
        double clamped = Math.max(-1.0, Math.min(1.0, dot));
        return Math.toDegrees(Math.acos(clamped));
    }
}
