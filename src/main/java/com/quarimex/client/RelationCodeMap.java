package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Maps Relation ordinals to case numbers for switches over the enum
@Environment(EnvType.CLIENT)
class RelationCodeMap {

    static final int[] relationCodes = new int[Relation.values().length];

    static {
        try {
            relationCodes[Relation.TOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            relationCodes[Relation.NATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            relationCodes[Relation.ALLIED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            relationCodes[Relation.ENEMY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            relationCodes[Relation.NEUTRAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }

    }
}
