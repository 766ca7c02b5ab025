package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class IndexUtil {
   private IndexUtil() {
   }

   public static int getIndex(Relation kind, long key) {
      long mixed = key ^ 0xd93d8c73265L;

      return ValueSelector.selectValue(kind, mixed);
   }
}
