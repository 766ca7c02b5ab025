package com.quarimex.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

/**
 * The store of item timings: when an item was last seen, when its timer started, how long it runs, and the
 * ids already logged once (kept on disk next to the config).
 */
@Environment(EnvType.CLIENT)
final class SeenItemStore {
    static final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    static final Map<String, Long> startTimes = new ConcurrentHashMap<>();
    static final Map<String, Long> durations = new ConcurrentHashMap<>();
    static final Map<String, Integer> slots = new ConcurrentHashMap<>();

    private static SeenItemStore instance;

    final Set<String> seenIds = new LinkedHashSet<>();
    private final Path file;

    private SeenItemStore(Path file) {
        this.file = file;
        try {
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file)) {
                    if (!line.isBlank()) {
                        seenIds.add(line.strip());
                    }
                }
            }
        } catch (IOException ignored) {
            // an unreadable file starts an empty store
        }
    }

    static synchronized SeenItemStore getInstance(long key) {
        if (instance == null) {
            instance = new SeenItemStore(FilePaths.configFile.resolveSibling(FilePaths.configFile.getFileName() + ".items"));
        }
        return instance;
    }

    synchronized void save(long key) {
        try {
            Files.write(file, new ArrayList<>(seenIds));
        } catch (IOException ignored) {
            // not saved this time; kept in memory
        }
    }

    // The id an item is stored under: its shown name, or "" for an empty stack.
    static String keyOf(class_1799 stack, long key) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        return stack.method_7964().getString();
    }

    static int isTracked(long key, class_1799 stack) {
        String id = keyOf(stack, key);
        return !id.isEmpty() && durations.containsKey(id) ? 1 : 0;
    }

    static int slotOf(long key, String text) {
        if (text == null) {
            return -1;
        }
        Integer slot = slots.get(text.strip());
        return slot == null ? -1 : slot;
    }
}
