package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RotationUtil {
    /**
     * Scales the 2D vector, rotates it by the given sine and cosine and adds it
     * to the body's horizontal velocity.
     */
    static void applyRotation(EntityPhysics body, double[] desired, double magnitudeBiased, double sin, double cos) {
        double vx = desired[0] * magnitudeBiased;
        double vz = desired[1] * magnitudeBiased;
        body.velX += vx * cos - vz * sin;
        body.velZ += vz * cos + vx * sin;
    }
}
