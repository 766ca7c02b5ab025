package com.quarimex.client.mixin;

import com.quarimex.client.AimConfig;
import com.quarimex.client.FeatureGate;
import com.quarimex.client.IndexUtil;
import com.quarimex.client.PlayerTargets;
import com.quarimex.client.Relation;
import com.quarimex.client.StringConstants3;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(value = EnvType.CLIENT)
@Mixin(value = class_897.class)
public class OutlineColorMixin {

    @Inject(
            method = "method_62354",
            at = @At("TAIL")
    )
    private void setColor(class_1297 entity, class_10017 state, float partialTick, CallbackInfo info) {
        long key = 103439967831413L;
        FeatureGate.runGated(
                StringConstants3.getText(key ^ 0x1d8055718f7L),
                () -> {
                    long seed = 71928793332679L;
                    AimConfig config = AimConfig.get(seed ^ 0x102c9b4a6feaL);
                    if (!config.visible) {
                        return;
                    }
                    if (!(entity instanceof class_1657)) {
                        return;
                    }
                    if (entity == class_310.method_1551().field_1724) {
                        return;
                    }
                    Relation target = PlayerTargets.resolveTarget((class_1657) entity, seed ^ 0x114968d42314L);
                    state.field_61821 = IndexUtil.getIndex(target, seed ^ 0x7db2e1b6239bL);
                },
                key ^ 0x59e3ecbde99L
        );
    }
}
