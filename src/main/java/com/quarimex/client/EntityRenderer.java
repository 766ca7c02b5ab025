package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class EntityRenderer {
   public static int tickCounter = 0;

   private EntityRenderer() {
   }

   public static void renderBeam(class_243 start, class_243 end, long key, int color, float width) {
      HandleResolver.spin(start, key ^ 0x7a9233b093b4L, end, color, width);
   }

   public static void drawBoundingBox(class_238 box, int color, long key, float width) {
      DynamicLinker.outlineBox(box, color, key ^ 0x55e6f62c7df6L, width);
   }

   public static void renderQuad(class_243 first, class_243 second, class_243 third, long key, class_243 fourth, int color, float width) {
      QuadEdgeDrawer.drawQuadEdges(first, second, third, fourth, key ^ 0x3e7139ede3d5L, color, width);
   }

   static double lookupScale(int keyHigh, class_310 client, int keyMiddle, double value, byte keyLow) {
      return ScreenScaleUtil.computeScale(((long)keyHigh << 32 | (long)keyMiddle << 40 >>> 32 | (long)keyLow << 56 >>> 56) ^ 0x72f2126723cdL, client, value);
   }
}
