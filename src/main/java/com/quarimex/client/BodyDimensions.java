package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record BodyDimensions(
    double inset, double stepHeight, boolean fireImmune, boolean sneaking, double eyeHeight, double height, double width, boolean invulnerable
) {
    public static final BodyDimensions STANDARD = new BodyDimensions(0.1, 0.3, false, false, 0.3, 1.8, 0.6, false);

    public double getInset() {
        return this.inset;
    }

    public double getStepHeight() {
        return this.stepHeight;
    }

    public boolean isSneaking() {
        return this.sneaking;
    }

    public double getEyeHeight() {
        return this.eyeHeight;
    }
}
