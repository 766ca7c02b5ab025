package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class QuadEdgeDrawer {
    static void drawQuadEdges(class_243 p0, class_243 p1, class_243 p2, class_243 p3, long seed, int color, float alpha) {
        long stream = seed ^ 0x121da4e03cccL;
        EntityRenderer.renderBeam(p0, p1, stream, color, alpha);
        EntityRenderer.renderBeam(p1, p2, stream, color, alpha);
        EntityRenderer.renderBeam(p2, p3, stream, color, alpha);
        EntityRenderer.renderBeam(p3, p0, stream, color, alpha);
    }
}
