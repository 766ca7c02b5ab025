package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record Slot(Relation2 segment, String label) {
   public Relation2 getSegment() {
      return this.segment;
   }
}
