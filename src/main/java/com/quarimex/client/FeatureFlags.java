package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Two switches for the held-item check: the feature is on, and it is active right now. */
@Environment(EnvType.CLIENT)
final class FeatureFlags {
    private static final FeatureFlags INSTANCE = new FeatureFlags();

    boolean enabled;
    boolean active;

    static FeatureFlags get(long key) {
        return INSTANCE;
    }
}
