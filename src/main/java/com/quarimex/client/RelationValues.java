package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RelationValues {

    static Relation2[] getAllRelations() {
        return new Relation2[]{Relation2.FRIEND, Relation2.ALLY, Relation2.ENEMY, Relation2.NEUTRAL, Relation2.UNKNOWN};
    }
}
