package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class NumberCodec {
    private static final String text = "";

    public static String decodeNumber(long key) {
        return text;
    }
}
