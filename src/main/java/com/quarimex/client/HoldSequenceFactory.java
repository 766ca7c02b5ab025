package com.quarimex.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class HoldSequenceFactory {
   static Snapshot createHoldSequence(class_243 anchor, double radius, double height) {
      return new Snapshot(List.of(new PathSampler(ActionType.HOLD, 1.0D, new class_243[]{anchor})), radius, height);
   }
}
