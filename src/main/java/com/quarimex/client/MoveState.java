package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
enum MoveState {
    STILL,
    GROUND,
    AIR,
    KNOCKBACK,
    WATER
}
