package com.quarimex.client;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The rate at which the server sends chunks, from the chunk packets' sizes and arrival times.
@Environment(EnvType.CLIENT)
public final class RateMonitor {
    private static final int WINDOW = 32;

    // When DynamicLinker4 last sent a ping (System.nanoTime()).
    static long windowStart;

    // Arrival time (ns) and chunk count of the latest packets, oldest first.
    private static final Deque<long[]> events = new ArrayDeque<>();

    private RateMonitor() {
    }

    public static synchronized void logEvent(int count, long receivedAt, long key) {
        events.addLast(new long[] {receivedAt, count});
        while (events.size() > WINDOW) {
            events.removeFirst();
        }
    }

    // The median of the per-packet rates (chunks per second), NaN before two packets.
    static synchronized double median(long key) {
        if (events.size() < 2) {
            return Double.NaN;
        }
        double[] rates = new double[events.size() - 1];
        int n = 0;
        long[] previous = null;
        for (long[] event : events) {
            if (previous != null && event[0] > previous[0]) {
                rates[n++] = event[1] / ((event[0] - previous[0]) / 1_000_000_000.0);
            }
            previous = event;
        }
        if (n == 0) {
            return Double.NaN;
        }
        Arrays.sort(rates, 0, n);
        return n % 2 == 1 ? rates[n / 2] : (rates[n / 2 - 1] + rates[n / 2]) / 2.0;
    }

    // The chunks after the first packet over the whole window's time (chunks per second), NaN before two packets.
    static synchronized double scaleValue(long key) {
        if (events.size() < 2) {
            return Double.NaN;
        }
        long span = events.peekLast()[0] - events.peekFirst()[0];
        if (span <= 0L) {
            return Double.NaN;
        }
        long chunks = 0L;
        for (long[] event : events) {
            chunks += event[1];
        }
        chunks -= events.peekFirst()[1];
        return chunks / (span / 1_000_000_000.0);
    }

    // The rate for display, with ReflectionLinker's fallbacks.
    static String decodeText(long key) {
        return String.format(Locale.ROOT, "%.1f", ReflectionLinker.decodeDouble(key));
    }
}
