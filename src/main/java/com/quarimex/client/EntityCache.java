package com.quarimex.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * The other players of the world as of the last client tick, with their
 * position in that tick and the one before, so that a player that left, died
 * or changed is noticed and its per-tick motion can be read.
 */
@Environment(EnvType.CLIENT)
final class EntityCache {
    private static final Map<UUID, Tracker> trackers = new HashMap<>();

    private EntityCache() {
    }

    static void updateTrackers(int keyHigh, short keyMiddle, char keyLow, class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            clearTrackers();
            return;
        }
        Map<UUID, Tracker> seen = new HashMap<>();
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == null || player == client.field_1724 || !player.method_5805()) {
                continue;
            }
            class_243 pos = player.method_73189();
            Tracker old = trackers.get(player.method_5667());
            class_243 previous = old != null && old.player() == player ? old.position() : pos;
            seen.put(player.method_5667(), new Tracker(player, previous, pos));
        }
        trackers.clear();
        trackers.putAll(seen);
    }

    static void clearTrackers() {
        trackers.clear();
    }

    // Whether the player was in the world, alive, at the last tick.
    static boolean isTracked(class_742 player) {
        Tracker tracker = player == null ? null : trackers.get(player.method_5667());
        return tracker != null && tracker.player() == player;
    }

    // The player's movement over the last tick (blocks per tick), zero if not tracked.
    static class_243 tickMotion(class_742 player) {
        Tracker tracker = player == null ? null : trackers.get(player.method_5667());
        if (tracker == null || tracker.player() != player) {
            return class_243.field_1353;
        }
        return tracker.position().method_1020(tracker.previous());
    }

    private record Tracker(class_742 player, class_243 previous, class_243 position) {
    }
}
