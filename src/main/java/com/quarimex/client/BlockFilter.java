package com.quarimex.client;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_7923;

/**
 * The targeting filter run each client tick: keeps the player target (the
 * accepted player nearest the crosshair), the relation and held-item checks,
 * the line-of-sight check, and the block probes of the movement prediction.
 */
@Environment(EnvType.CLIENT)
final class BlockFilter {
    static class_742 target;

    private BlockFilter() {
    }

    // Picks the target: of the nearby players the query accepts, the one nearest the crosshair.
    static void tick(class_310 client, long key) {
        if (client.field_1724 == null || client.field_1687 == null) {
            target = null;
            return;
        }
        EntityQuery query = EntityQuery.get(key ^ 0x1656667bL);
        class_243 eye = client.field_1724.method_33571();
        class_243 look = client.field_1724.method_5828(1.0F);
        List players = CallSiteLinker2.findNearbyPlayers(client, eye, key ^ 0x61c88647L, query);
        class_742 best = null;
        double bestAngle = Double.MAX_VALUE;
        for (Object entry : players) {
            class_742 player = (class_742) entry;
            double angle = VecUtil.angleBetween(look, player.method_5829().method_1005().method_1020(eye));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = player;
            }
        }
        target = best;
    }

    // Drops the target when blocks hide it from the eye.
    static void tickExtra(class_310 client, long key) {
        class_742 current = target;
        if (current == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        EntityQuery query = EntityQuery.get(key ^ 0x3c6ef372L);
        class_243 eye = client.field_1724.method_33571();
        class_243 center = current.method_5829().method_1005();
        if (!ReflectiveLinker9.isPathClear(client.field_1687, eye, center, query.seeThroughBlocks, key ^ 0x7f4a7c15L)) {
            target = null;
        }
    }

    // Players of one's own town, nation or allies are never targets.
    static boolean matches(Relation relation, long key, EntityQuery query) {
        if (relation == null) {
            return true;
        }
        return switch (relation) {
            case TOWN, NATION, ALLIED -> false;
            case ENEMY, NEUTRAL -> true;
        };
    }

    // Whether the held stack's item id matches the query's item list (an empty list accepts any stack).
    static boolean matches(long key, class_1799 stack) {
        List<String> items = EntityQuery.get(key ^ 0x2b992ddfL).heldItems;
        if (items == null || items.isEmpty()) {
            return true;
        }
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (id == null) {
            return false;
        }
        String itemId = id.toString();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String wanted = entry.trim().toLowerCase(Locale.ROOT);
            if (wanted.indexOf(':') >= 0 ? itemId.equals(wanted) : itemId.contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    // Whether the block at the position stops movement (has a collision shape).
    static boolean isSolid(class_1937 world, class_2338 pos, long key) {
        return !world.method_8320(pos).method_26220(world, pos).method_1110();
    }

    // The ground height under a position.
    static double computeStep(long key, class_1937 world, double x, double y, double z, class_1657 entity) {
        return CallSiteLinker7.traceGroundY(world, x, y, key ^ 0x9e3779b9L, z, entity);
    }
}
