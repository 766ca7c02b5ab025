package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// A value of SymbolLinker2.joinEntries that writes itself as text; the key comes split in three.
@Environment(EnvType.CLIENT)
interface ComponentFormatter {
    String format(byte keyHigh, int keyMiddle, int keyLow);
}
