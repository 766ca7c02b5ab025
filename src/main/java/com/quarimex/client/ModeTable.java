package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class ModeTable {
    private static final long[] keys;
    private static final Integer[] cache;

    static {
        try {
            long mask = 90246248994760L;
            long[] decoded = new long[3];
            int index = 0;
            String packed = "";
            int length = "".length();
            int offset = 0;
            // Unpacks big-endian 8-byte blocks into masked longs.
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = packed.substring(start, offset).getBytes("");
                decoded[index++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ mask;
                if (offset >= length) {
                    keys = decoded;
                    cache = new Integer[3];
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static ActionType[] buildPresets(long key) {
        ActionType[] presets = new ActionType[decodeCachedInt(4050, 0x21b48e0b642b9616L ^ key)];
        presets[0] = ActionType.HOLD;
        presets[1] = ActionType.REVERSE;
        presets[2] = ActionType.STOP;
        presets[3] = ActionType.JUMP;
        presets[4] = ActionType.CENTER;
        presets[5] = ActionType.ENGINE;
        presets[decodeCachedInt(2548, 0x1b55287c41b61032L ^ key)] = ActionType.CONSTANT;
        presets[decodeCachedInt(24490, 0x71cfaac85257c66fL ^ key)] = ActionType.LATEST;
        return presets;
    }

    private static int decodeCachedInt(int index, long key) {
        int slot = index ^ (int) (key & 32767L) ^ 0xc35;
        if (cache[slot] == null) {
            cache[slot] = (int) (keys[slot] ^ key);
        }

        return cache[slot];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
