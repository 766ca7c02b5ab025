package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(value=EnvType.CLIENT)
record DecaySeries(double base, double increment) {
    double totalAfter(int ticks) {
        return this.base + this.increment * (1.0 - Math.pow(0.9, ticks)) / 0.09999999999999998;
    }
}
