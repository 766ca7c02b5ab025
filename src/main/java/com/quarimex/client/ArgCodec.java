package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ArgCodec {
    private static final String value = "";
    private static final String index = "";

    public static String decodeValue(long key) {
        return value;
    }

    public static String decodeIndex(long key) {
        return index;
    }
}
