package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_332;

// Draws the HUD watermark: LinkageBootstrap's animated frames in the top left corner, one frame a tick.
@Environment(EnvType.CLIENT)
final class HudRenderer {
    private static final long FRAME_MS = 50L;
    private static final int MARGIN = 2;
    private static final int SIZE = 32;

    private HudRenderer() {
    }

    static void render(long key, class_332 context) {
        class_2960[] frames = LinkageBootstrap.TEXTURES;
        class_2960 frame = frames[(int) (System.currentTimeMillis() / FRAME_MS % frames.length)];
        context.method_25290(frame, MARGIN, MARGIN, 0.0F, 0.0F, SIZE, SIZE, SIZE, SIZE);
    }
}
