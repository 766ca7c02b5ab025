package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The ARGB colour of each relation.
@Environment(EnvType.CLIENT)
final class ValueSelector {
    private ValueSelector() {
    }

    static int selectValue(Relation relation, long key) {
        return switch (RelationCodeMap.relationCodes[relation.ordinal()]) {
            case 1 -> 0xFF55FF55;
            case 2 -> 0xFF00AA00;
            case 3 -> 0xFF55FFFF;
            case 4 -> 0xFFFF5555;
            case 5 -> 0xFFFFFFFF;
            default -> throw new MatchException(null, null);
        };
    }
}
