package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// How another player stands to the local player; picks the colour of its outline and hitbox.
@Environment(EnvType.CLIENT)
public enum Relation {
    TOWN,
    NATION,
    ALLIED,
    ENEMY,
    NEUTRAL
}
