package com.quarimex.client.mixin;

import com.quarimex.client.AimMath;
import com.quarimex.client.FeatureGate;
import com.quarimex.client.NumberCodec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the aim update at the end of the game renderer's method_3190,
 * passing along its tick delta.
 */
@Environment(value = EnvType.CLIENT)
@Mixin(value = class_757.class)
public class AimTickMixin {

    @Inject(method = "method_3190", at = @At("TAIL"))
    private void wrapAimUpdate(float tickDelta, CallbackInfo info) {
        long packed = 107161771124376L;
        FeatureGate.runGated(
                NumberCodec.decodeNumber(packed ^ 0x104dc3112ebfL),
                () -> AimMath.applyAimTick(0x73ed21e2a5b3L ^ 0x64f33ce70667L, tickDelta),
                packed ^ 0x3afb4b0f3d74L
        );
    }
}
