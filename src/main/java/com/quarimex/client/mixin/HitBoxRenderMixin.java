package com.quarimex.client.mixin;

import com.quarimex.client.AimConfig;
import com.quarimex.client.AimMath;
import com.quarimex.client.FeatureGate;
import com.quarimex.client.EntityRenderer;
import com.quarimex.client.IndexUtil;
import com.quarimex.client.PlayerSnapshot;
import com.quarimex.client.PlayerTargets;
import com.quarimex.client.Relation;
import com.quarimex.client.StringPool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12155;
import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts hitbox rendering so each player entity shows a custom colored
 * outline based on its relation rather than the default vanilla colors.
 */
@Environment(value = EnvType.CLIENT)
@Mixin(value = class_12155.class)
public class HitBoxRenderMixin {

    /** Replace the vanilla hitbox renderer with our custom outline logic when enabled. */
    @Inject(
            method = "method_75432",
            at = @At("HEAD"),
            cancellable = true
    )
    private void renderHitBox_internal(class_1297 entity, float tickDelta, boolean inHitBox, CallbackInfo info) {
        long uid = 119584748511102L;
        long gateKey = uid ^ 0x374f3e368492L;
        long textKey = uid ^ 0x4a014c1e58c7L;
        FeatureGate.runGated(
                StringPool.getText((short) (textKey >>> 48), (short) (textKey << 16 >>> 48), (int) (textKey << 32 >>> 32)),
                () -> renderHitBox(entity, tickDelta, inHitBox, info),
                gateKey
        );
    }

    @Unique
    private static void renderHitBox(class_1297 entity, float tickDelta, boolean inHitbox, CallbackInfo info) {
        long token = 61953965423165L;
        if (inHitbox) {
            return;
        }
        AimConfig config = AimConfig.get(token ^ 0x691f697f6e10L);
        if (!config.enabled) {
            return;
        }
        info.cancel();

        class_310 mc = class_310.method_1551();
        int vertexColor = config.index;
        if (!(entity instanceof class_1657 player) || player == mc.field_1724) {
            drawHitBoxOutline(entity, vertexColor, config, tickDelta);
            if (config.recent) {
                drawRecentHit(entity, vertexColor, tickDelta);
            }
            return;
        }
        Relation relation = PlayerTargets.resolveTarget(player, token ^ 0x687a9ae122eeL);
        // Neutral players are only drawn when the config allows it.
        if (relation == Relation.NEUTRAL && !config.skipNeutral) {
            return;
        }
        vertexColor = IndexUtil.getIndex(relation, token ^ 0x48113832261L);
        drawHitBoxOutline(entity, vertexColor, config, tickDelta);
        if (config.recent) {
            drawRecentHit(entity, vertexColor, tickDelta);
        }
    }

    @Unique
    private static void drawHitBoxOutline(class_1297 entity, int color, AimConfig config, float tickDelta) {
        long encodedKey = 0x240ab30c948aL ^ 0x5a42370da549L;
        class_243 offset = entity.method_30950(tickDelta);
        class_243 originPos = entity.method_73189();
        class_238 aabb = entity.method_5829().method_997(offset.method_1020(originPos));
        if (config.useBox) {
            EntityRenderer.drawBoundingBox(aabb, color, encodedKey, config.width);
        } else {
            class_12180.method_75541(aabb, class_12179.method_75536(color, config.width));
        }
    }

    @Unique
    private static void drawRecentHit(class_1297 entity, int color, float tickDelta) {
        PlayerSnapshot snapshot = AimMath.getSnapshot();
        if (snapshot == null || snapshot.getPlayer() != entity) { return; }
        if (System.currentTimeMillis() - snapshot.getEndTime() > 500L) { return; }

        class_12180.method_75544(snapshot.interpolatePosition(System.nanoTime()), -1, 4.0F);
    }
}
