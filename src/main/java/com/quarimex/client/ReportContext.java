package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The setting a report entry is read against: whether it is on, its value, and its bounds when it has any.
@Environment(EnvType.CLIENT)
record ReportContext(boolean enabled, double value, double lowerBound, double upperBound) {
    boolean isEnabled() {
        return enabled;
    }

    boolean hasBounds() {
        return lowerBound < upperBound;
    }
}
