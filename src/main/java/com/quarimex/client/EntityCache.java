package com.quarimex.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * The other players of the world as of the last client tick, so that a player
 * that left, died or changed is noticed.
 */
@Environment(EnvType.CLIENT)
final class EntityCache {
    private static final Map<UUID, class_742> trackers = new HashMap<>();

    private EntityCache() {
    }

    static void updateTrackers(int keyHigh, short keyMiddle, char keyLow, class_310 client) {
        trackers.clear();
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        for (class_742 player : client.field_1687.method_18456()) {
            if (player != null && player != client.field_1724 && player.method_5805()) {
                trackers.put(player.method_5667(), player);
            }
        }
    }

    static void clearTrackers() {
        trackers.clear();
    }

    // Whether the player was in the world, alive, at the last tick.
    static boolean isTracked(class_742 player) {
        return player != null && trackers.get(player.method_5667()) == player;
    }
}
