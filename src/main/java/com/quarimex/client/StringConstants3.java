package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class StringConstants3 {
    private static final String text = "";

    public static String getText(long key) {
        return text;
    }
}
