package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The movement input as a 2-D vector {strafe, forward}: slowed when sneaking, cut to length 1, then scaled.
@Environment(EnvType.CLIENT)
final class ReflectionBridge {
    private static final double SNEAK_INPUT = 0.3;

    private ReflectionBridge() {
    }

    static double[] normalizeDirection(short keyHigh, int strafe, int forward, int keyMiddle, char keyLow, boolean sneaking, double factor) {
        double x = strafe;
        double z = forward;
        if (sneaking) {
            x *= SNEAK_INPUT;
            z *= SNEAK_INPUT;
        }
        double lengthSquared = x * x + z * z;
        if (lengthSquared < 1.0E-7) {
            return PhysicsConstants.ZERO_PAIR.clone();
        }
        if (lengthSquared > 1.0) {
            double length = Math.sqrt(lengthSquared);
            x /= length;
            z /= length;
        }
        return new double[]{x * factor, z * factor};
    }
}
