package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;

@Environment(EnvType.CLIENT)
public final class PlayerTargets {
    private PlayerTargets() {
    }

    public static Relation resolveTarget(class_1657 entity, long seed) {
        RelationInfo frame = rayHit(entity, seed ^ 0x4d8a5710de96L);
        return frame.getFrame();
    }

    public static RelationInfo rayHit(class_1657 entity, long seed) {
        long packed = seed ^ 0x4729420db97aL;
        long keyHigh = packed >>> 32;
        long keyMiddle = packed << 32 >>> 48;
        long keyLow = packed << 48 >>> 48;

        return InvokeDynamicLinker.getRelation(
                entity,
                (int) keyHigh,
                (short) keyMiddle,
                (char) keyLow
        );
    }
}
