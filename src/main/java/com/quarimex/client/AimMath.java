package com.quarimex.client;

import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Aim support. On an attack click (evaluateAim) it takes the targeting filter's
 * target or else the player nearest the crosshair, predicts where that player will be after the lead time
 * (PathTaskFactory), picks the point of the predicted box that the most
 * prediction modes agree on and that is on screen, and stores the shot. Each
 * frame (applyAimTick) the view turns towards that point until the shot's
 * window ends. Block breaking is held back while a shot runs.
 */
@Environment(EnvType.CLIENT)
public final class AimMath {
    // The block, and the point on it, that stands between the eye and the aimed point; null when the line is clear.
    static class_2338 hitBlock;
    static class_243 hitFace;
    // The last aimed shot.
    static PlayerSnapshot lastHit;
    // The target's predicted motion per tick at the aimed time.
    static class_243 velocity = class_243.field_1353;
    // The shot's window, System.nanoTime() values.
    static long startTick;
    static long endTick;
    static class_742 target;

    private static final Random random = new Random();
    private static RateLimiter clicks;

    private AimMath() {
    }

    public static void applyAimTick(long key, float tickDelta) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        class_742 aimed = target;
        PlayerSnapshot shot = lastHit;
        if (player == null || aimed == null || shot == null) {
            return;
        }
        long now = System.nanoTime();
        if (now > endTick || !EntityCache.isTracked(aimed)) {
            target = null;
            velocity = class_243.field_1353;
            return;
        }
        if (now < startTick) {
            return;
        }
        AimConfig config = AimConfig.get(key ^ 0x5a3c1e7fL);
        float progress = (float) Math.max(0.0, Math.min(1.0, config.smoothing));
        Offset2D wanted = VecUtil.traceBetween(player.method_33571(), shot.interpolatePosition(now));
        float yaw = VecUtil.lerpAngle(player.method_36454(), (float) wanted.getOffsetX(), progress);
        float pitch = VecUtil.lerpAngle(player.method_36455(), (float) wanted.getOffsetY(), progress);
        player.method_36456(yaw);
        player.method_36457(Math.max(-90.0F, Math.min(90.0F, pitch)));
    }

    public static Boolean evaluateAim(class_310 client, short keyHigh, int keyMiddle, char keyLow) {
        long key = ((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ 0x2d4a7c1b93e5L;
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) {
            return null;
        }
        long nowNanos = System.nanoTime();
        long nowMillis = System.currentTimeMillis();

        // Shots are taken in click bursts, or by chance rising with recent clicks and the speed-scaled strength.
        RateLimiter limiter = clicks(key);
        limiter.recordEvent(nowMillis, key ^ 0x71c5b2d4L);
        long burstKey = key ^ 0x6e0a9f13L;
        boolean engaged = limiter.shouldTrigger((short) (burstKey >>> 48), nowMillis, (char) (burstKey >>> 32), (int) burstKey);
        if (!engaged) {
            double strength = SpeedTracker.readSpeed(key ^ 0x1f83d9abL, client);
            engaged = random.nextDouble() < limiter.chance(nowMillis, strength, key ^ 0x5be0cd19L);
        }
        limiter.setLastTime(nowMillis);
        if (!engaged) {
            return null;
        }

        // The targeting filter's pick when it has one, else the player nearest the crosshair.
        class_742 found = BlockFilter.target;
        if (found == null || !found.method_5805()) {
            found = CallSiteLinker12.findTargetPlayer(client, key ^ 0x3c6ef372L);
        }
        if (found == null) {
            return null;
        }
        AimConfig config = AimConfig.get(key ^ 0x5a3c1e7fL);
        class_243 eye = player.method_33571();
        double[] lead = new double[1];
        Snapshot prediction = PathTaskFactory.createPathResult(client, found, eye, key ^ 0x510e527fL, config, lead);
        double ticks = lead[0];
        ShapeSampler shapes = CallSiteLinker11.sampleShapes(prediction, key ^ 0x9b05688cL, ticks, 0.0);
        class_243 center = prediction.averagePosition(ticks);

        // The on-screen point of the predicted box that most modes' boxes hold, then the one nearest the view.
        class_243 look = player.method_5828(1.0F);
        long viewKey = key ^ 0x1f3d5b79L;
        List points = BoxPointSampler.samplePoints(found, key ^ 0x7137449L, center);
        class_243 best = null;
        double bestCover = -1.0;
        double bestAngle = Double.MAX_VALUE;
        double minDistance = Double.MAX_VALUE;
        double maxDistance = 0.0;
        for (Object entry : points) {
            class_243 point = (class_243) entry;
            double distance = eye.method_1022(point);
            minDistance = Math.min(minDistance, distance);
            maxDistance = Math.max(maxDistance, distance);
            if (!VecUtil.checkCollision((char) (viewKey >>> 48), (int) (viewKey >>> 16), (char) viewKey, client, eye, point)) {
                continue;
            }
            double cover = shapes.coverage(point);
            double angle = VecUtil.angleBetween(look, point.method_1020(eye));
            if (cover > bestCover || cover == bestCover && angle < bestAngle) {
                best = point;
                bestCover = cover;
                bestAngle = angle;
            }
        }
        if (best == null) {
            return null;
        }

        class_3965 blocker = client.field_1687.method_17742(new class_3959(eye, best,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        boolean blocked = blocker.method_17783() == class_239.class_240.field_1332;
        hitBlock = blocked ? class_2338.method_49638(blocker.method_17784()) : null;
        hitFace = blocked ? blocker.method_17784() : null;

        velocity = prediction.averagePosition(ticks + 1.0).method_1020(center);
        double windowMillis = Math.max(1.0, ticks) * TickTiming.getMsPerTick();
        target = found;
        startTick = nowNanos;
        endTick = nowNanos + (long) (windowMillis * 1_000_000.0);
        lastHit = new PlayerSnapshot(found, best, velocity, (int) Math.ceil(ticks),
                prediction.heaviestSample().owner().ordinal(), shapes.penumbra(), eye.method_1022(best),
                minDistance, maxDistance, found.method_24828(), nowNanos, nowMillis + (long) windowMillis);
        ClientRegistry.actorFor((int) (key >>> 32), (int) key, found).modes.fired(prediction.heaviestSample().owner(), endTick);
        // A block in the way would take the click: drop it and let the aim turn first.
        return blocked ? Boolean.FALSE : null;
    }

    // True while a shot runs: the held attack key then does not break blocks.
    public static Boolean evaluateAimOffset(class_310 client, long key, byte keyLow) {
        if (client.field_1724 == null || target == null) {
            return Boolean.FALSE;
        }
        long now = System.nanoTime();
        return Boolean.valueOf(now >= startTick && now <= endTick);
    }

    public static PlayerSnapshot getSnapshot() {
        return lastHit;
    }

    private static RateLimiter clicks(long key) {
        RateLimiter limiter = clicks;
        if (limiter == null) {
            limiter = new RateLimiter(key ^ 0x4a7484aaL);
            clicks = limiter;
        }
        return limiter;
    }
}
