package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// One entry of a report that CallSiteBootstrap2.describe writes out as a line.
@Environment(EnvType.CLIENT)
final class ReportEntry {
    String name;
    String label;
    String unit;
    double primary;
    double secondary;
    Outcome kind;
    Details details;
    boolean active;
    double firstStat;
    double secondStat;
    double thirdStat;
    String tag;
    String note;

    String label() {
        return label;
    }

    double primaryValue(long key) {
        return primary;
    }

    String unit() {
        return unit;
    }

    double secondaryValue(long key) {
        return secondary;
    }

    boolean hasSuffix() {
        return unit != null && !unit.isEmpty();
    }

    // The entry's five detail values and the raw value they come from.
    record Details(Object first, Object second, Object third, Object fourth, Object fifth, double rawValue) {
    }
}
