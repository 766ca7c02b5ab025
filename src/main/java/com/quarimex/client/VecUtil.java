package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class VecUtil {
    public static boolean enabled;

    private VecUtil() {
    }

    public static Offset2D traceBetween(class_243 start, class_243 end) {
        return RotationMath.rotationTo(start, end);
    }

    public static class_243 directionFromAngles(double yaw, double pitch) {
        return LookVectors.fromYawPitch(yaw, pitch);
    }

    public static double interpolatedDot(class_243 position, class_243 vector, float ratio) {
        return AngleUtil.yawDifference(position, vector, ratio);
    }

    public static double angleBetween(class_243 begin, class_243 end) {
        return AngleMath.angleBetween(begin, end);
    }

    public static boolean checkCollision(char keyHigh, int keyMiddle, char keyLow, class_310 client, class_243 vec, class_243 aimAt) {
        long packed = (((long) keyHigh << 48L) | ((long) keyMiddle << 32L >>> 16L) | ((long) keyLow << 48L >>> 48L)) ^ 0x36dae2d44d47L;
        char out = (char) (packed >>> 48L);
        int middle = (int) (packed << 16L >>> 32L);
        int left = (int) (packed << 48L >>> 48L);

        return ReflectionLinker2.isInAimCone(out, middle, client, vec, aimAt, left);
    }

    public static float lerpAngle(float startAngle, float endAngle, float progress) {
        return startAngle + class_3532.method_15393(endAngle - startAngle) * progress;
    }
}
