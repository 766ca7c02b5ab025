package com.quarimex.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;

/**
 * One step of the line-of-sight ray test: whether the block at a position
 * stops the segment from the eye to the target. Blocks on the user's list
 * are seen through.
 */
@Environment(EnvType.CLIENT)
final class DynamicLinker5 {
    private DynamicLinker5() {
    }

    static boolean hasCollision(class_1937 world, class_2338 pos, class_243 eye, class_243 target, long key, List blockIds) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) {
            return false;
        }
        if (blockIds != null && !blockIds.isEmpty()
                && ReflectiveLinker9.matchesBlockState(state, (int) (key >>> 32), blockIds, key ^ 0x2f1b6e55a3c1L)) {
            return false;
        }
        class_265 shape = state.method_26220(world, pos);
        return !shape.method_1110() && shape.method_1092(eye, target, pos) != null;
    }
}
