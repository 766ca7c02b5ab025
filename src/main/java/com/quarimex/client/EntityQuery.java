package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Targeting settings; one shared instance, the key argument is the callers' obfuscation key.
@Environment(EnvType.CLIENT)
final class EntityQuery {
    private static final EntityQuery INSTANCE = new EntityQuery();

    boolean enabled;
    boolean extraEnabled;
    double baseValue;
    double speedThreshold;
    double speedScale;
    boolean primaryFlag;
    boolean secondaryFlag;
    double flagMultiplier = 1.0;

    static EntityQuery get(long key) {
        return INSTANCE;
    }
}
