package com.quarimex.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Which sound ids R picks out: ids listed in full, and parts of ids that reveal a sound; empty by default.
@Environment(EnvType.CLIENT)
final class IdFilterSettings {
    private static final IdFilterSettings INSTANCE = new IdFilterSettings();

    final List<String> listedIds = new ArrayList<>();
    final List<String> idPatterns = new ArrayList<>();

    private IdFilterSettings() {
    }

    static IdFilterSettings getInstance(long key) {
        return INSTANCE;
    }
}
