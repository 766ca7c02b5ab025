package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4048;
import net.minecraft.class_5134;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class PlayerSnapshots {
    static BodyDimensions buildSnapshot(class_742 player, long timestamp, class_243 smoothed, MovementSolver frame) {
        boolean realOnGround = player.method_5624();
        double moveSpeed = player.method_45325(class_5134.field_23719);
        double horizontalSpeed = realOnGround ? moveSpeed / 1.3D : moveSpeed;
        class_4048 dimensions = player.method_18377(player.method_18376());
        class_238 renderBox = dimensions.method_30757(smoothed);
        return new BodyDimensions(horizontalSpeed, player.method_45325(class_5134.field_51584), realOnGround, player.method_18276(), dimensions.comp_2185() / 2.0D, dimensions.comp_2186(), frame.interpolate(smoothed.field_1352, smoothed.field_1351, smoothed.field_1350), frame.isBoxClear(renderBox));
    }
}
