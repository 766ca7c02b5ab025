package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The relation read from the texts shown over a player.
@Environment(EnvType.CLIENT)
public enum Relation2 {
    FRIEND,
    ALLY,
    ENEMY,
    NEUTRAL,
    UNKNOWN
}
