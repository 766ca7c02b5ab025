package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
class RelationSwitchMap {
    static final int[] relationCases;

    static {
        relationCases = new int[Relation2.values().length];

        try {
            relationCases[Relation2.FRIEND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            relationCases[Relation2.ALLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            relationCases[Relation2.ENEMY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            relationCases[Relation2.NEUTRAL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            relationCases[Relation2.UNKNOWN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }

    }
}
