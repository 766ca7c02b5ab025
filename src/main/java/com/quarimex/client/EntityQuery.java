package com.quarimex.client;

import java.util.ArrayList;
import java.util.List;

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
    // Item ids (or parts of ids) the held item is checked against (ItemHeldLinker); empty accepts any item.
    List<String> heldItems = new ArrayList<>();
    // Block ids (or parts of ids) the line-of-sight test looks through.
    List<String> seeThroughBlocks = new ArrayList<>();

    static EntityQuery get(long key) {
        return INSTANCE;
    }
}
