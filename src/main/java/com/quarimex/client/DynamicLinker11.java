package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// A short display text for a Pixel: its depth, then whether it is off or locked.
@Environment(EnvType.CLIENT)
final class DynamicLinker11 {
    private DynamicLinker11() {
    }

    static String buildString(Pixel block, long key) {
        StringBuilder text = new StringBuilder().append(block.depth());
        if (!block.enabled()) {
            text.append(" off");
        }
        if (block.isLocked()) {
            text.append(" locked");
        }
        return text.toString();
    }
}
