package com.quarimex.client.mixin;

import com.quarimex.client.FeatureGate;
import com.quarimex.client.PacketClock;
import com.quarimex.client.StringConstants;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11980;
import net.minecraft.class_2547;
import net.minecraft.class_2596;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each incoming packet to {@link PacketClock} before it is processed.
 */
@Environment(value = EnvType.CLIENT)
@Mixin(value = class_11980.class)
public class PacketArrivalMixin {

    @Inject(
            method = "method_74448",
            at = @At("HEAD")
    )
    private void recordServerTime(class_2547 listener, class_2596<?> packet, CallbackInfo info) {
        long key = 114834462225683L;
        long gateKey = key ^ 0x33fd3b162effL;
        long textKey = key ^ 0x42e5c6620fdfL;
        FeatureGate.runGated(
                StringConstants.getText((int) (textKey >>> 32), (int) (textKey << 32 >>> 32)),
                () -> {
                    long parts = 0x5649a15d006cL ^ 0x464c2de4c1b8L;
                    PacketClock.record((short) (parts >>> 48), packet, (int) (parts << 16 >>> 32), (char) (parts << 48 >>> 48));
                },
                gateKey
        );
    }
}
