package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class MovementModes {
    static MoveState[] allModes() {
        return new MoveState[]{MoveState.STILL, MoveState.GROUND, MoveState.AIR, MoveState.KNOCKBACK, MoveState.WATER};
    }
}
