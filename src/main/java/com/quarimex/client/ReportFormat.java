package com.quarimex.client;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// How report lines write times and raw values.
@Environment(EnvType.CLIENT)
final class ReportFormat {
    static final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.ROOT);

    private ReportFormat() {
    }

    static String formatValue(int keyHigh, char keyMid, double rawValue, int keyLow) {
        return String.format(Locale.ROOT, "%.3f", rawValue);
    }
}
