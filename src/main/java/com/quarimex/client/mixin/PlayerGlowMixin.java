package com.quarimex.client.mixin;

import com.quarimex.client.AimConfig;
import com.quarimex.client.FeatureGate;
import com.quarimex.client.ObfuscatedStrings;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class PlayerGlowMixin {

    // Makes every player other than the local one render with an outline when the feature is on.
    @Inject(method = "method_27022", at = @At("HEAD"), cancellable = true)
    private void shouldGlow(class_1297 entity, CallbackInfoReturnable<Boolean> callback) {
        long injectedKey = 31255260591838L;
        class_310 mc = (class_310) (Object) this;

        FeatureGate.runGated(ObfuscatedStrings.getText(injectedKey ^ 0x20caa1f436f9L), () -> {
            if (!AimConfig.get(0x2b43f17e3325L ^ 0x7a045018a708L).enabled) {
                return;
            }

            if (!(entity instanceof class_1657)) {
                return;
            }

            if (entity == mc.field_1724) {
                return;
            }

            callback.setReturnValue(true);
        }, injectedKey ^ 0x47e0eef66d32L);
    }
}
