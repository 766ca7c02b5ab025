package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

// World size of one screen pixel at a distance from the camera, from the vertical field of view and the window height.
@Environment(EnvType.CLIENT)
final class ScreenScaleUtil {
    private ScreenScaleUtil() {
    }

    static double computeScale(long key, class_310 client, double distance) {
        double fov = (double) client.field_1690.method_41808().method_41753();
        int height = Math.max(1, client.method_22683().method_4506());
        double visibleHeight = 2.0 * Math.max(0.0, distance) * Math.tan(Math.toRadians(fov) / 2.0);
        return visibleHeight / height;
    }
}
