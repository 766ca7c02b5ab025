package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum ActionType {
    HOLD,
    REVERSE,
    STOP,
    JUMP,
    CENTER,
    ENGINE,
    CONSTANT,
    LATEST
}
