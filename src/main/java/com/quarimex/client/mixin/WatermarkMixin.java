package com.quarimex.client.mixin;

import com.quarimex.client.FeatureGate;
import com.quarimex.client.LinkageBootstrap;
import com.quarimex.client.StringConstants2;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class WatermarkMixin {

    @Inject(method = "method_1753", at = @At("TAIL"))
    private void renderWatermark(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        long injectedKey = 72157130386088L;

        FeatureGate.runGated(StringConstants2.getConstantText(injectedKey ^ 0x1b726e289fcbL), () -> {
            LinkageBootstrap.draw(0x58975ea7606bL ^ 0x2e44eaf450c5L, context);
        }, injectedKey ^ 0x1a2da45df144L);
    }
}
