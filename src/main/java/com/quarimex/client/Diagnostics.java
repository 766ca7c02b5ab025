package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The health of the mod's hooks for the debug info: "ok", or how many gated features have failed.
@Environment(EnvType.CLIENT)
final class Diagnostics {
    private Diagnostics() {
    }

    static String status() {
        return FeatureGate.failures == 0 ? "ok" : FeatureGate.failures + " failed";
    }
}
