package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class StateReset {
   static void reset() {
      AimMath.hitBlock = null;
      AimMath.hitFace = null;
      AimMath.lastHit = null;
      AimMath.velocity = class_243.field_1353;
      AimMath.startTick = 0L;
      AimMath.endTick = 0L;
      AimMath.target = null;
      EntityCache.clearTrackers();
   }
}
