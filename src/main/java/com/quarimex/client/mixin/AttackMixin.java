package com.quarimex.client.mixin;

import com.quarimex.client.AimMath;
import com.quarimex.client.ArgCodec;
import com.quarimex.client.FeatureGate;
import com.quarimex.client.SampleTimer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks client attack handling: may replace the result, cancel the call,
 * or record timing.
 */
@Environment(value = EnvType.CLIENT)
@Mixin(value = class_310.class)
public class AttackMixin {

    /** Evaluate whether the attack result should be overridden. */
    @Inject(method = "method_1536", at = @At(value = "HEAD"), cancellable = true)
    private void onAttack(CallbackInfoReturnable<Boolean> info) {
        long handle = 90457829291301L;
        long packed = handle ^ 0x6f75e63d6b98L;
        int methodId = (int) (packed >>> 32);
        int callIdx = (int) (packed << 32 >>> 48);
        int argLen = (int) (packed << 48 >>> 48);

        class_310 self = (class_310) (Object) this;
        Boolean result = (Boolean) FeatureGate.callGated(
                methodId,
                ArgCodec.decodeValue(handle ^ 0x2d68fd0eb72bL),
                () -> {
                    long offset = 0x6a2554bfc305L ^ 0x693c33b19246L;
                    return AimMath.evaluateAim(
                            self,
                            (short) (offset >>> 48),
                            (int) (offset << 16 >>> 32),
                            (char) (offset << 48 >>> 48)
                    );
                },
                (short) callIdx, null, argLen
        );
        if (result != null) {
            info.setReturnValue(result);
        }
    }

    /** Conditionally cancels method_1590. */
    @Inject(method = "method_1590", at = @At(value = "HEAD"), cancellable = true)
    private void onAttack2(boolean isAttack, CallbackInfo info) {
        long handle = 88424578789612L;
        long packed = handle ^ 0x6d5b4f6eee51L;
        int methodId = (int) (packed >>> 32);
        int callIdx = (int) (packed << 32 >>> 48);
        int argLen = (int) (packed << 48 >>> 48);

        class_310 self = (class_310) (Object) this;
        Boolean shouldCancel = (Boolean) FeatureGate.callGated(
                methodId,
                ArgCodec.decodeValue(handle ^ 0x2f46545d32e2L),
                () -> {
                    long offset = 0x6085ef5eb0aaL ^ 0x3cf665c88cd1L;
                    return AimMath.evaluateAimOffset(
                            self,
                            offset >>> 8,
                            (byte) (offset >>> 0 & 0xFF)
                    );
                },
                (short) callIdx, false, argLen
        );
        if (shouldCancel) {
            info.cancel();
        }
    }

    /** Runs when the player swings its hand during method_1536. */
    @Inject(method = "method_1536", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_6104(Lnet/minecraft/class_1268;)V"))
    private void onSwing(CallbackInfoReturnable<Boolean> info) {
        long handle = 140210616700053L;
        long argMask = handle ^ 0xef6a8c60368L;

        class_310 self = (class_310) (Object) this;
        FeatureGate.runGated(
                ArgCodec.decodeIndex(argMask),
                () -> SampleTimer.updateClient(self, 0xcf588714e6L ^ 0x44f2a4627306L),
                handle ^ 0x240894429779L
        );
    }

    /** Marks the time at the start of method_1583. */
    @Inject(method = "method_1583", at = @At(value = "HEAD"))
    private void onClockTime(CallbackInfo info) {
        long handle = 28711121886428L;
        FeatureGate.runGated(
                ArgCodec.decodeIndex(handle ^ 0x6b6f28fe1321L),
                SampleTimer::markTime,
                handle ^ 0x4191147a8730L
        );
    }
}
