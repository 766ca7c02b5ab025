package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RelationValues2 {
   static Relation[] all() {
      return new Relation[]{Relation.TOWN, Relation.NATION, Relation.ALLIED, Relation.ENEMY, Relation.NEUTRAL};
   }
}
