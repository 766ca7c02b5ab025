package com.quarimex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_243;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

class AimGeometryTest {
    @Test
    void yawDifferenceFollowsTheGamesAngles() {
        class_243 eye = new class_243(0.0, 64.0, 0.0);
        assertEquals(0.0, AngleUtil.yawDifference(eye, new class_243(0.0, 64.0, 5.0), 0.0F), 1e-6);
        assertEquals(90.0, AngleUtil.yawDifference(eye, new class_243(-5.0, 64.0, 0.0), 0.0F), 1e-6);
        assertEquals(10.0, AngleUtil.yawDifference(eye, new class_243(0.0, 64.0, -5.0), 170.0F), 1e-6);
    }

    @Test
    void onePixelCoversMoreWorldFurtherAway() {
        class_310 client = class_310.method_1551();
        double near = EntityRenderer.lookupScale(0, client, 0, 1.0, (byte) 0);
        assertEquals(2.0 * Math.tan(Math.toRadians(35.0)) / 480.0, near, 1e-9);
        assertEquals(10.0 * near, EntityRenderer.lookupScale(0, client, 0, 10.0, (byte) 0), 1e-9);
    }
}
