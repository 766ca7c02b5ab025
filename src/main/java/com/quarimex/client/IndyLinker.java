package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_5251;

// The chat formatting whose colour is exactly the given text colour, or null.
@Environment(EnvType.CLIENT)
final class IndyLinker {
    private IndyLinker() {
    }

    static class_124 findFormattingByColor(class_5251 color, long key) {
        if (color == null) {
            return null;
        }
        int rgb = color.method_27716();
        for (class_124 formatting : class_124.values()) {
            Integer value = formatting.method_532();
            if (formatting.method_543() && value != null && value == rgb) {
                return formatting;
            }
        }
        return null;
    }
}
