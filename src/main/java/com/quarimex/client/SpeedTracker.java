package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SpeedTracker {

    private static final double DEFAULT_SCALE = 20.0;

    static double lastSpeed;
    static class_243 lastPosition;

    private SpeedTracker() {}

    public static void applyTick(class_310 client, long opc) {
        long enc = opc ^ 0x5ef3bf4bfbc0L;
        MethodLinker3.tickPlayerMotion(client, (short) (enc >>> 48), (char) (enc << 16 >>> 48), (int) (enc << 32 >>> 32));
    }

    public static double readSpeed(long opc, class_310 client) {
        long enc = opc ^ 0x668dcec76895L;
        return ReflectionBootstrap2.computeSpeedFactor(enc, client);
    }
}
