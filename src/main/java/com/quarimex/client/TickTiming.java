package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TickTiming {
    public static final double DEFAULT_TICK_MS = 50.0;
    private static final double SMOOTHING = 0.2;
    private static final double MAX_SPEED = 40.0;
    private static final double MAX_DISTANCE = 250.0;
    private static final long tickRate;
    private static final long tickLength;
    static double msPerTick;
    static long timeOffset;
    static long lastKey;
    private static final long[] keyTable;
    private static final Long[] valueCache;

    private TickTiming() {
    }

    public static void sendUpdate(long x, long y, long z) {
        DynamicLinker2.updateSmoothedRate(x, y, z ^ 0x67f1a1203b85L);
    }

    public static double getMsPerTick() {
        return msPerTick;
    }

    public static double getTicksPerSecond() {
        return 1000.0 / msPerTick;
    }

    public static void setTickData(char hi, char lo, int low2) {
        long packed = (long) hi << 48 | (long) lo << 48 >>> 16 | (long) low2 << 32 >>> 32;
        msPerTick = 50.0;
        timeOffset = decodeLong(17364, 0x77a2b642d70b5b0cL ^ packed);
    }

    private static long decodeLong(int index, long seed) {
        int slot = (index ^ (int) seed ^ 8920) & 32767;
        if (valueCache[slot] == null) {
            valueCache[slot] = keyTable[slot] ^ seed;
        }

        return valueCache[slot];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            long seed = 110759350874000L;
            long[] table = new long[4];
            int count = 0;
            String data = "";
            int length = "".length();
            int offset = 0;

            outer:
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = data.substring(start, offset).getBytes("");
                long[] target = table;
                int slot = count;
                count++;
                long word = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                // the first block is read in stage -1, the following one in stage 0
                int stage = -1;

                while (true) {
                    long decoded = word ^ seed;
                    switch (stage) {
                        case 0:
                            target[slot] = decoded;
                            if (offset >= length) {
                                keyTable = table;
                                valueCache = new Long[4];
                                tickLength = decodeLong(3472, seed ^ 0x59680162884e80daL);
                                tickRate = decodeLong(19977, seed ^ 0x6e0462f6a3054342L);
                                msPerTick = 50.0;
                                timeOffset = decodeLong(30371, 0x2fc5216299647beaL ^ seed);
                                break outer;
                            }
                            break;
                        default:
                            target[slot] = decoded;
                            if (offset >= length) {
                                data = "";
                                length = "".length();
                                offset = 0;
                                break;
                            }
                            continue outer;
                    }

                    int nextStart = offset;
                    offset += 8;
                    byte[] nextBytes = data.substring(nextStart, offset).getBytes("");
                    target = table;
                    slot = count;
                    count++;
                    word = (nextBytes[0] & 0xffL) << 56 | (nextBytes[1] & 0xffL) << 48 | (nextBytes[2] & 0xffL) << 40
                            | (nextBytes[3] & 0xffL) << 32 | (nextBytes[4] & 0xffL) << 24 | (nextBytes[5] & 0xffL) << 16
                            | (nextBytes[6] & 0xffL) << 8 | nextBytes[7] & 0xffL;
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
