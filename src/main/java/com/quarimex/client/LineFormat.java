package com.quarimex.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;

// The chat lines of the player debug info: a grey title, then the values.
@Environment(EnvType.CLIENT)
final class LineFormat {
    private LineFormat() {
    }

    static class_2561 line(String title, String text, long key) {
        return class_2561.method_43470(title + " ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(text).method_27692(class_124.field_1068));
    }

    // Milliseconds as "850ms" or, from a second up, "1.3s".
    static String duration(double millis, long key) {
        return millis < 1000.0 ? Math.round(millis) + "ms" : String.format(Locale.ROOT, "%.1fs", millis / 1000.0);
    }
}
