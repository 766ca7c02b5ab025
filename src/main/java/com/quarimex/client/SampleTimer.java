package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

// Measures how long the server takes to answer the player's attacks: from the swing to the
// first hurt animation or sound near the player that follows it.
@Environment(EnvType.CLIENT)
public final class SampleTimer {
    private static final double SMOOTHING = 0.25;
    // Answers later than this (ns) are not taken as answers.
    private static final long MAX_DELAY = 1_000_000_000L;
    // Marks older than this (ns) when the swing comes are not its input.
    private static final long MARK_AGE = 100_000_000L;
    // Sounds farther than this from the player are not its hits.
    private static final double SOUND_RANGE = 8.0;

    private static long markedAt;
    private static long attackAt;
    private static boolean pending;
    private static class_243 attackPos = class_243.field_1353;
    private static double delayMs = -1.0;

    private SampleTimer() {
    }

    // The start of the client's input handling, before any attack it makes.
    public static void markTime() {
        markedAt = System.nanoTime();
    }

    // The player swings at an attack: wait for the server's answer.
    public static void updateClient(class_310 client, long key) {
        class_746 player = client.field_1724;
        if (player == null) {
            return;
        }
        long now = System.nanoTime();
        attackAt = now - markedAt < MARK_AGE ? markedAt : now;
        attackPos = player.method_73189();
        pending = true;
    }

    // A hurt animation arrived for the entity.
    public static void sendInt(long key, int entityId, long now) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null && player.method_5628() != entityId) {
            addSample(now);
        }
    }

    // A sound arrived at the given position; R then sees whether it is one to pick out.
    public static void playSound(class_2960 sound, double x, double y, long key, double z, long stamp) {
        if (pending && attackPos.method_1028(x, y, z) <= SOUND_RANGE * SOUND_RANGE) {
            addSample(stamp);
        }
        R.checkEntityInRange(sound, x, key, y, z, stamp);
    }

    // When the player last attacked (System.nanoTime()), 0 before any attack.
    static long lastAttack() {
        return attackAt;
    }

    // The smoothed answer time in milliseconds, 0 before the first answer.
    static double computeDelay(long key) {
        return Math.max(0.0, delayMs);
    }

    private static void addSample(long answeredAt) {
        if (!pending) {
            return;
        }
        long delay = answeredAt - attackAt;
        if (delay > MAX_DELAY) {
            pending = false;
            return;
        }
        if (delay < 0L) {
            return;
        }
        pending = false;
        double ms = delay / 1_000_000.0;
        delayMs = delayMs < 0.0 ? ms : delayMs + (ms - delayMs) * SMOOTHING;
    }
}
