package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

// What the player debug info says about the aim: whose track it shows, the last shot's mode, the screen's width.
@Environment(EnvType.CLIENT)
final class OverlayState {
    // Below this window width (pixels) the info is compact.
    private static final int COMPACT_WIDTH = 640;

    private OverlayState() {
    }

    static String describe(long key, Actor track) {
        return track.getPlayer() == null ? "?" : track.getPlayer().method_7334().name();
    }

    // The prediction mode of the last aimed shot, "-" before any.
    static String modeName(long key) {
        PlayerSnapshot shot = AimMath.getSnapshot();
        return shot == null ? "-" : ActionType.values()[shot.getSlot()].name().toLowerCase(java.util.Locale.ROOT);
    }

    static boolean isCompact(long key) {
        return class_310.method_1551().method_22683().method_4489() < COMPACT_WIDTH;
    }
}
